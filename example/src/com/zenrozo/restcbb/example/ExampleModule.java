package com.zenrozo.restcbb.example;

import com.zenrozo.restcbb.INormalModule;
import com.zenrozo.restcbb.impl.log.ProcessLogger;

/**
 * The example instance's business module, named by ModuleClass in example/conf/config.properties.
 */
public class ExampleModule implements INormalModule {

    @Override
    public void startup() {
        ProcessLogger.info("example module started");
    }
}

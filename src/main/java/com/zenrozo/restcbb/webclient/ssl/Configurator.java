/*
 * Wraps the platform's SSL Configurator, built from a certificate directory and an option file
 * name, which is "option.xml" when only the path is given. getConfig hands the wrapped object to
 * Context.init. Both constructors pass on any BussinessException thrown by the wrapped
 * constructor.
 */
package com.zenrozo.restcbb.webclient.ssl;

import com.huawei.solar.exception.BussinessException;

@SuppressWarnings("deprecation")
public final class Configurator {
    private com.huawei.communicate.core.ssl.Configurator config =
        null;

    @Deprecated
    // CHECKSTYLE:OFF FH ConstructorTelescopingCheck
    public Configurator(String path) throws BussinessException {
        // CHECKSTYLE:ON FH ConstructorTelescopingCheck
        this.config = new com.huawei.communicate.core.ssl.Configurator(path, "option.xml");
    }

    @Deprecated
    // CHECKSTYLE:OFF FH ConstructorTelescopingCheck
    public Configurator(String path, String optionFile) throws BussinessException {
        // CHECKSTYLE:ON FH ConstructorTelescopingCheck
        this.config = new com.huawei.communicate.core.ssl.Configurator(path, optionFile);
    }

    /**
     * @return 返回 config。
     */
    public com.huawei.communicate.core.ssl.Configurator getConfig() {
        return this.config;
    }
}

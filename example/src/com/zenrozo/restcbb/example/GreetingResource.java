package com.zenrozo.restcbb.example;

import com.huawei.solar.exception.BussinessException;

import java.util.Collections;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * The example instance's resource: GET /rest/v1/greeting?name=... answers a greeting, and without
 * a name throws BussinessException, which BussinessExceptionMapper turns into status 590.
 */
@Path("/v1/greeting")
public class GreetingResource {
    /**
     * Error code of a missing name.
     */
    static final int NAME_MISSING = 10001;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Map<String, String> greet(@QueryParam("name") String name) throws BussinessException {
        if (name == null || name.isEmpty()) {
            throw new BussinessException(NAME_MISSING, "name");
        }
        return Collections.singletonMap("greeting", "Hello, " + name);
    }
}

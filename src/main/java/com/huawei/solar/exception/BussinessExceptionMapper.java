package com.huawei.solar.exception;

import com.zenrozo.restcbb.util.JsonUtil;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * JAX-RS provider that answers any BussinessException reaching the resource layer with status 590
 * and the exception's ErrorInfo list as a JSON body; the message and cause are not sent.
 */
@Provider
public class BussinessExceptionMapper
    implements ExceptionMapper<BussinessException>
{
    
    private static final int BUSSINESS_ERROR_STATUS_CODE = 590;
    
    @Override
    public Response toResponse(BussinessException exception)
    {
        return Response.status(BUSSINESS_ERROR_STATUS_CODE)
            .entity(JsonUtil.toJson(exception.getErrorInfos()))
            .type(MediaType.APPLICATION_JSON)
            .build();
    }
    
}

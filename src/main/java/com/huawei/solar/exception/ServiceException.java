/*
 * WebApplicationException whose constructors build the HTTP response it carries, so JAX-RS sends
 * that response when the exception escapes a resource. Business errors get status 590 with the
 * ErrorInfo list as JSON. Other entities are serialized with JsonUtil under the given status, or
 * under 500 when none is given.
 */
package com.huawei.solar.exception;

import com.zenrozo.restcbb.util.JsonUtil;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class ServiceException
    extends WebApplicationException
{
    /**
     * http响应码：发生业务异常
     */
    public static final int BUSSINESS_ERROR_STATUS_CODE = 590;
    
    private static final long serialVersionUID = 2237950471764087685L;
    
    /**
     * Leaves the response to the WebApplicationException default constructor.
     */
    public ServiceException()
    {
    }
    
    public ServiceException(BussinessException bussinessException)
    {
        // Produces the same status and body as BussinessExceptionMapper, so a business error looks
        // the same whether it is thrown directly or wrapped here.
        super(Response.status(BUSSINESS_ERROR_STATUS_CODE)
            .entity(JsonUtil.toJson(bussinessException.getErrorInfos()))
            .type(MediaType.APPLICATION_JSON)
            .build());
    }
    
    /**
     * 返回指定状态码的服务异常对象
     * 
     * @param statusCode 状态码
     */
    public ServiceException(int statusCode)
    {
        super(statusCode);
    }
    
    /**
     * 返回状态码为500的服务异常对象，并设置响应实体
     * 
     * @param responseEntity 响应实体
     */
    public ServiceException(Object responseEntity)
    {
        super(Response.serverError().entity(JsonUtil.toJson(responseEntity)).type(MediaType.APPLICATION_JSON).build());
    }
    
    /**
     * 返回指定状态码的服务异常对象，并设置响应实体
     * 
     * @param statusCode 状态码
     * @param responseEntity 响应实体   
     * 
     */
    public ServiceException(int statusCode, Object responseEntity)
    {
        super(Response.status(statusCode).entity(JsonUtil.toJson(responseEntity)).type(MediaType.APPLICATION_JSON).build());
    }
}

package com.huawei.solar.exception;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 该类用于处理错误码、错误信息
 */
public class ExceptionUtils
{
    /**
     * http响应码：发生业务异常
     */
    public static final int BUSSINESS_ERROR_STATUS_CODE = 590;
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ExceptionUtils.class);
    
    /**
     * 处理ServiceException抛出的错误处理函数
     * 
     * @param e
     *            异常信息
     * @throws ServiceException 异常信息
     */
    public static void parseWebAppException(WebApplicationException e)
        throws ServiceException
    {
        // A 590 status means the body is a JSON array of ErrorInfo, written by
        // BussinessExceptionMapper or ServiceException.
        int status = e.getResponse().getStatus();
        if (status == BUSSINESS_ERROR_STATUS_CODE)
        {
            // 将错误信息转为异常信息列表
            List<ErrorInfo> errorInfos = e.getResponse().readEntity(new GenericType<List<ErrorInfo>>()
            {
            });
            // 构建新的异常对象并抛出
            throw new ServiceException(new BussinessException(errorInfos));
        }
        
        Object entity = null;
        try
        {
            // Reading the body can throw, for one that no reader takes; the failure is only
            // logged and the method falls through to a status-only exception.
            entity = e.getResponse().readEntity(Object.class);
        }
        catch (Exception ex)
        {
            LOGGER.warn("[REST CBB] PROCESS WEB EX: An exception happens when get entity from response because {}!",
                ex.getMessage());
        }
        // entity非null时，带上响应实体构建异常
        if (entity != null)
        {
            throw new ServiceException(status, entity);
        }
        // 仅使用状态码构建异常
        throw new ServiceException(status);
    }
}

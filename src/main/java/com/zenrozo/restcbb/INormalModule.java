package com.zenrozo.restcbb;

/**
 * 正常业务进程模块<br>
 * 实现类需提供公共无参数构造函数，或公共静态getInstance方法
 *
 */
public interface INormalModule
{
    /**
     * 模块启动入口
     */
    void startup();
}

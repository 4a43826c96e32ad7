/*
 * Callbacks a network request uses to report a timeout, a null result, a general network exception
 * or a disabled network.
 */
package com.quavador.anzuo.util;

public interface FDNetworkExceptionListener {
    //网络连接超时
    public void connectionTimeOut();
    //返回数据为null
    public void resultIsNull();
    public void networkException();
    public void networkDisable();

}

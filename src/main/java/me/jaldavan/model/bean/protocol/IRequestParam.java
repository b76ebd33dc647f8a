package me.jaldavan.model.bean.protocol;

import java.util.ArrayList;

import me.jaldavan.model.bean.common.NameValuePair;

/**
 * 该接口定义设置请求所需数据参数的方法
 */
public interface IRequestParam {

    /**
     * 设置请求所需数据参数
     */
    void setRequestParam(ArrayList<NameValuePair> reqParams);
}

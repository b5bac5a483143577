/*
 * Generic response envelope: Gson fills data with the payload of type E alongside the msg and
 * error strings. VSService wraps every VSList response in one.
 */
package com.lanvafen.v8launcher.react_dagger2.model;

import java.io.Serializable;

public class BaseEntity<E> implements Serializable {
    private E data;
    private String msg;
    private String error;

    public E getData() {
        return data;
    }

    public String getError() {
        return error;
    }

    public String getMsg() {
        return msg;
    }

    public void setData(E data) {
        this.data = data;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}

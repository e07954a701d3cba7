/*
 * Mutable holder that callers fill and RequestUtil signs and sends; Lombok generates every
 * accessor.
 */
package com.melnelio.data.entity;

import lombok.Getter;
import lombok.Setter;

import java.util.Map;

/**
 * 数据平台请求对象
 */
@Getter
@Setter
public class JxDataRequest {

    private String url;
    private String key;
    private String secret;
    private Map<String, String> variables;
    private String body;
}

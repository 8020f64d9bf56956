// Stand-in for AndServer 1.1's annotation com.yanzhenjie.andserver.annotation.RequestMapping, written for this app's calls; not the library's code.
package com.yanzhenjie.andserver.annotation;

import com.yanzhenjie.andserver.RequestMethod;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 标在 handle 方法上：只接受列出的请求方法，其它方法回 405 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RequestMapping {
    RequestMethod[] method() default {};
}

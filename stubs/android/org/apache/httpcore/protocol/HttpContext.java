// Stand-in for AndServer 1.1's repackaged httpcore interface org.apache.httpcore.protocol.HttpContext, written for this app's calls; not the library's code.
package org.apache.httpcore.protocol;

/** 一次请求的上下文；本应用的处理器不读写其中的内容 */
public interface HttpContext {
}

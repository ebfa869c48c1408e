/*
 * Throwable subclass with no message or cause; only its type sets it apart.
 */
package com.caltato.apkbuild.error

class RequestErrorException: Throwable()

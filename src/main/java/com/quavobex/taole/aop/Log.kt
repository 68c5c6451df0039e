package com.quavobex.taole.aop

/** Marks a method whose calls are logged. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Log

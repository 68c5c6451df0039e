package com.quavobex.taole.aop

/** Marks a click handler that should not run twice in quick succession. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SingleClick

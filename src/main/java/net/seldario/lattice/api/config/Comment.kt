package net.seldario.lattice.api.config

/** Lines written as `#` comments above a settings class or one of its keys. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Comment(vararg val lines: String)

package net.seldario.lattice.api.config

/** The file name, without `.yml`, that a settings class is read from. */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class ConfigFile(val name: String)

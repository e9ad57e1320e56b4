package unnamed

object DispatcherProvider {

    /**
     * This returns rg.r on every call; no dispatcher is created here.
     */
    @JvmStatic
    fun getDispatcher(): ih = rg.r
}

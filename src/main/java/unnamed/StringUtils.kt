package unnamed

object StringUtils {
    fun isEmpty(s: String?): Boolean = s.isNullOrEmpty()
}

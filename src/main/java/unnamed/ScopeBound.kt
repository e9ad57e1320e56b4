package unnamed

/**
 * This marker interface adds no members to s30.
 */
interface ScopeBound : s30 {
}

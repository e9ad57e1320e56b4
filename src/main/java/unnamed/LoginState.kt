package unnamed

/** The state of a login or download step, shared by the QR/PIN login and the Drive download. */
enum class LoginState {
    LOADING, INVALID, FAILURE, NETERROR
}

typealias LoadStatus = LoginState
typealias ErrorStatus = LoginState
typealias LoginStatus = LoginState
typealias DriveError = LoginState

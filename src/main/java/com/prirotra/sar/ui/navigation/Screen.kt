/*
 * Defines navigation destinations as singleton subclasses, each carrying its route string, with
 * helpers where a route takes arguments.
 */
package com.prirotra.sar.ui.navigation

sealed class Screen(val route: String) {
    data object Welcome : Screen("welcome")
    data object SetupProfile : Screen("setup_profile")
    data object SignIn : Screen("sign_in")
    /** route may carry a query param: "email_auth?register={register}". */
    data object EmailAuth : Screen("email_auth") {
        const val ROUTE_WITH_ARGS = "email_auth?register={register}"
        /**
         * ROUTE_WITH_ARGS is the pattern with an optional query; route(true) gives
         * "email_auth?register=true", while route() gives the bare "email_auth".
         */
        fun route(register: Boolean = false) = if (register) "email_auth?register=true" else "email_auth"
    }
    data object Home : Screen("home")
    data object SOSFlow : Screen("sos_flow")
    data object Settings : Screen("settings")
    data object OperatorChat : Screen("operator_chat/{sosId}") {
        /**
         * Fills the {sosId} placeholder, so route("42") gives "operator_chat/42".
         */
        fun route(sosId: String) = "operator_chat/$sosId"
    }
    data object CallTranscript : Screen("call_transcript")
    data object OperatorLogin : Screen("operator_login")
    data object OperatorHub : Screen("operator_hub")
}

// Stand-in for the LanteZo chat server, used by the tests and the start: a user's details
// (GET /api/users/{userId}), which the profile screen loads.
package com.lantezo.stub

/** Registers GET /api/users/{userId}: UserDetailDto, bare in the envelope's data; the relation is left to the friend part. */
fun userDetailRoute(router: Router, accounts: Accounts, hub: WsHub) {
    router.add("GET", "/api/users/{userId}") { c ->
        c.session // only a logged-in caller may ask
        val user = accounts.user(c.params["userId"].orEmpty())
        accounts.userJson(user, hub.isOnline(user.id))
    }
}

/*
 * Empty options type passed to startVpn and kept as AppState.session.
 */
package app.ixnonor.models

class VpnOptions

/*
 * Four states for location readiness: checking, ready, missing permission, or unavailable.
 */
package com.pridador.vylety.ui.attractions

enum class GpsStatus {
  CHECKING,
  READY,
  NO_PERMISSION,
  UNAVAILABLE,
}

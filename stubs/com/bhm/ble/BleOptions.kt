// Stand-in for the BLE helper library: a small working replacement written from the members this app calls.
// Settings given to BleManager.init.
package com.bhm.ble

class BleOptions(
  /** A scan ends (onScanComplete) after this long unless stopScan ends it first. */
  val scanMillisTimeOut: Long = 10_000L,
  /** A connection not made within this long fails (onConnectFail with a TimeoutException). */
  val connectMillisTimeOut: Long = 10_000L
)

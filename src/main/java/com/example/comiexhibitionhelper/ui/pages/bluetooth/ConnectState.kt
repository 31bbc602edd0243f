/*
 * Connection status with three values; Loading is a third state beyond True and False.
 */
package com.example.comiexhibitionhelper.ui.pages.bluetooth

enum class ConnectState{
    True,False,Loading
}

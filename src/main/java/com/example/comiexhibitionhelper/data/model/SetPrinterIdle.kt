/*
 * Holds an empty suspend function; calling it does nothing.
 */
package com.example.comiexhibitionhelper.data.model

suspend fun setPrinterIdle(){

}

package com.example.comiexhibitionhelper.data.model

/**
 * Empty suspend body; calling it has no effect and returns at once.
 */
suspend fun setPrinterIdle(){

}

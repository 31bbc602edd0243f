package com.example.comiexhibitionhelper.service

/**
 * Empty class with no members; nothing here holds state.
 */
class Reactive {
}

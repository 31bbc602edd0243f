// Stand-in for the ESC/POS thermal printer library: a small working replacement written from the members this app
// calls. These are the failures a print can end in.
package com.dantsu.escposprinter.exceptions

/** The printer could not be reached: connecting, or sending to it, failed. */
class EscPosConnectionException(message: String?) : Exception(message)

/** The print markup is malformed (e.g. an unknown font size, or a code sharing its line with text). */
class EscPosParserException(message: String?) : Exception(message)

/** A QR code or barcode cannot be printed with the data given (e.g. EAN-13 wants 12 or 13 digits). */
class EscPosBarcodeException(message: String?) : Exception(message)

/*
 * Content-type function that gives every good the same null content type.
 */
package com.example.comiexhibitionhelper.ui.pages.statistics

import com.example.comiexhibitionhelper.data.model.Good

val StatisticItemContentTypeDefault = { _: Good -> null }

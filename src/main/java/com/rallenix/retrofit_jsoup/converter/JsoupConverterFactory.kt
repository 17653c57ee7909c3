/*
 * Supplies Retrofit with a converter that reads the whole response body as text and parses it into
 * a jsoup Document.
 */
package com.rallenix.retrofit_jsoup.converter

import java.lang.reflect.Type
import okhttp3.ResponseBody
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import retrofit2.Converter
import retrofit2.Retrofit

/** Turns a response body into a jsoup Document. */
class JsoupConverterFactory private constructor() : Converter.Factory() {

    /**
     * Only the exact Document type is matched, and returning null lets Retrofit try its next
     * factory.
     */
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? =
        if (type == Document::class.java) Converter<ResponseBody, Document> { body -> body.use { Jsoup.parse(it.string()) } } else null

    companion object {
        fun create() = JsoupConverterFactory()
    }
}

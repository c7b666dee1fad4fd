package fr.dratelor

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley

import java.net.URL

/**
 * The app's one request queue. When the system property api.url is set, every request goes to
 * that base URL plus the request's own path; unset, the code's own URLs are used.
 */
class VolleyHTTP private constructor(context: Context) {

    private val requestQueue: RequestQueue = Volley.newRequestQueue(
        context.applicationContext,
        HurlStack { url -> System.getProperty("api.url")?.let { it + URL(url).path } ?: url }
    )

    fun <T> addToRequestQueue(request: Request<T>) {
        requestQueue.add(request)
    }

    companion object {
        @Volatile
        private var instance: VolleyHTTP? = null

        fun getInstance(context: Context): VolleyHTTP =
            instance ?: synchronized(this) { instance ?: VolleyHTTP(context).also { instance = it } }
    }
}

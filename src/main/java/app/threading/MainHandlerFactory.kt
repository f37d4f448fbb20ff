/*
 * Builds a Handler on a given Looper whose messages are asynchronous where the platform allows,
 * and eagerly wraps one for the main looper.
 */
package app.threading

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlerFactory {
	@Volatile
	private var choreographer: Choreographer? = null

	fun createMainHandler(looper: Looper): Handler {
		if (Build.VERSION.SDK_INT >= 28) {
			return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
				.invoke(null, looper) as Handler
		}
		
		// Below API 28 this looks up the three-argument constructor whose Boolean is the async
		// flag; if it is absent, a plain Handler is returned.
		val constructor = try {
			Handler::class.java.getDeclaredConstructor(
				Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
		} catch (e: NoSuchMethodException) {
			return Handler(looper)
		}

		return constructor.newInstance(looper, null, true)
	}
	
	/**
	 * Any failure while creating it leaves this null, so users must check for null.
	 */
	val mainDispatcher: HandlerDispatcher? = try {
		HandlerDispatcher(createMainHandler(Looper.getMainLooper()), false)
	} catch (e: Throwable) {
		null
	}
}

/*
 * Keeps up to maxSize reusable instances in a last-in, first-out array: release and tryRelease
 * store at index size, and acquire takes from size - 1, clears that slot and returns null when the
 * pool is empty.
 */
package app.pool

class ObjectPool<T: Any>(maxSize: Int = 256) {
	val items: Array<Any?>
	var size = 0

	init {
		if (maxSize <= 0) {
			throw IllegalArgumentException("The max pool size must be > 0")
		}
		this.items = arrayOfNulls(maxSize)
	}

	@Suppress("UNCHECKED_CAST")
	fun acquire(): T? {
		if (this.size > 0) {
			val lastPooledIndex = this.size - 1
			val instance = this.items[lastPooledIndex] as T
			this.items[lastPooledIndex] = null
			this.size--
			return instance
		}
		return null
	}

	/**
	 * When the pool is full the instance is silently dropped; with maxSize 2, releasing a, b and c
	 * keeps a and b, and acquire then returns b.
	 */
	fun release(instance: T) {
		if (this.size < this.items.size) {
			this.items[this.size] = instance
			this.size++
		}
	}

	/**
	 * Unlike release, an instance already pooled by identity throws, and a full pool is reported
	 * by returning false.
	 */
	fun tryRelease(instance: Any): Boolean {
		var inPool = false
		for (i in 0 until size) {
			if (items[i] === instance) {
				inPool = true
				break
			}
		}
		if (inPool) {
			throw IllegalStateException("Already in the pool!")
		}
		return if (size < items.size) {
			items[size] = instance
			size++
			true
		} else {
			false
		}
	}
}

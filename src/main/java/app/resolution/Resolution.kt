/*
 * Integer width and height value, equal exactly when both dimensions match.
 */
package app.resolution

class Resolution(@JvmField val width: Int, @JvmField val height: Int) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is Resolution) return false
		if (width != other.width) return false
		if (height != other.height) return false
		return true
	}
	
	override fun hashCode(): Int {
		// For example (2, 3) hashes to 31 * 2 + 3 = 65.
		var result = width.hashCode()
		result = 31 * result + height.hashCode()
		return result
	}
	
	override fun toString(): String = "Resolution(x=$width, y=$height)"
}

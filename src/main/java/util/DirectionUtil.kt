package util

object DirectionUtil {
    const val LEFT = 1
    const val RIGHT = 2

    fun flip(direction: Int): Int = if (direction == RIGHT) LEFT else RIGHT

    /**
     * +1 to the right, -1 to the left.
     */
    fun sign(direction: Int): Int = if (direction == RIGHT) 1 else -1
}

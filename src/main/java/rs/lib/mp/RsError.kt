/*
 * An exception that carries an id, a message, optional internal details and constructionStack,
 * which records where it was created. Most constructors delegate to (id, cause, message), which
 * sets the id, message and stack. The copy constructor copies the three fields and takes a new
 * stack, so constructionStack is always set.
 */
package rs.lib.mp

open class RsError: Exception {
    /**
     * Error id
     */
    var errorId: String? = null
        private set
    /**
     * human readable message
     */
    var errorMessage: String? = null
        private set

    /**
     * Exception stack on the time of creating instance of RsError
     */
    lateinit var constructionStack: Exception

    /**
     * Detailed explanation for the exception
     */
     var internalDetails: String? = null

    /**
     * The cause and constructionStack are not copied. Since the setters are private, only code
     * inside this class can change errorId and errorMessage.
     */
    fun copyFrom(error: RsError) {
        errorId = error.errorId
        errorMessage = error.errorMessage
        internalDetails = error.internalDetails
    }

    constructor(error: RsError): super(error.message, error.cause) {
        copyFrom(error)
        constructionStack = Exception()
    }

    constructor(id: String, message: String?): this(id, message, null)

    /**
     * For example, RsError("load", "failed", "io") comes here, passes through (id, cause = null,
     * message), and then sets the details.
     */
    constructor(id: String, message: String?, internalDetails: String?): this(id = id, cause = null, message = message) {
        this.internalDetails = internalDetails
    }

    /**
     * The id is always "error" when the error wraps a Throwable this way.
     */
    constructor(exception: Throwable, message: String?): this("error", exception, message)

    /**
     * Create error with cause
     */
    constructor(id: String, cause: Throwable?, message: String?): super(message, cause) {
        this.errorId = id
        this.errorMessage = message
        this.constructionStack = Exception()
    }

    override fun toString(): String {
        // For id "load" and message "failed" this gives id=load, message="failed". Details, if
        // present, follow on new lines after "internal...".
        var text = "id=" + errorId + ", message=\"" + errorMessage + "\""
        val details = internalDetails

        if (details != null) {
            text += "\ninternal...\n" + details
        }

        return text
    }

    companion object

}

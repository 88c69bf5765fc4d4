/*
 * Carries an IntentSender together with an optional Intent and two flag ints, and flattens them
 * into a Parcel so the request can be sent between components or saved. Builder gathers the parts
 * and build() hands them to the primary constructor. CREATOR rebuilds an instance through the
 * private Parcel constructor, which must read the fields in exactly the order writeToParcel writes
 * them.
 */
package intents

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.os.Parcel
import android.os.Parcelable

public class IntentSenderRequest(
    public val intentSender: IntentSender,
    intent: Intent?,
    flagsMask: Int,
    flagsValues: Int
) : Parcelable {
    public val intent: Intent?
    public val flagsMask: Int
    public val flagsValues: Int

    init {
        this.intent = intent
        this.flagsValues = flagsValues
        this.flagsMask = flagsMask
    }

    /**
     * Reads follow the write order: sender, intent, mask, then values. The non-null assertion
     * throws if the parcel holds a null sender.
     */
    @Suppress("DEPRECATION")
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable<IntentSender>(IntentSender::class.java.classLoader)!!,
        parcel.readParcelable<Intent>(Intent::class.java.classLoader),
        parcel.readInt(),
        parcel.readInt()
    )

    override fun describeContents(): Int = 0

    /**
     * This order is the format shared with the Parcel constructor. Both flag fields are plain
     * ints, so swapping the order on one side would silently exchange mask and values.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(intentSender, flags)
        parcel.writeParcelable(intent, flags)
        parcel.writeInt(flagsMask)
        parcel.writeInt(flagsValues)
    }

    public class Builder {
        private val intentSender: IntentSender
        private var intent: Intent? = null
        private var flagsMask = 0
        private var flagsValues = 0

        @Suppress("unused")
        public constructor(pendingIntent: PendingIntent) : this(pendingIntent.intentSender)

        public constructor(intentSender: IntentSender) {
            this.intentSender = intentSender
        }

        public fun build(): IntentSenderRequest =
            IntentSenderRequest(intentSender, intent, flagsMask, flagsValues)

        @Suppress("unused")
        public fun setIntent(intent: Intent?): Builder = apply { this.intent = intent }

        /**
         * Values come before mask here, while the request constructor takes mask before values.
         */
        @Suppress("unused")
        public fun setFlags(flagsValues: Int, flagsMask: Int): Builder = apply {
            this.flagsValues = flagsValues
            this.flagsMask = flagsMask
        }
    }

    public companion object CREATOR : Parcelable.Creator<IntentSenderRequest> {
        override fun createFromParcel(inParcel: Parcel): IntentSenderRequest =
            IntentSenderRequest(inParcel)

        /**
         * Every slot of the new array starts as null.
         */
        override fun newArray(size: Int): Array<IntentSenderRequest?> = arrayOfNulls(size)
    }
}

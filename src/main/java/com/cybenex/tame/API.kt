/*
 * Fetches timetables, lookup lists and free rooms from an HTTP server and caches results in
 * SharedPreferences. getTimeTable pulls one timetable, reads the server's per-list version numbers
 * from it, and starts background refreshes of the class, student, room, teacher and timegrid lists
 * whose stored version differs. For the default person, the new days are merged into a stored
 * history before being returned. Every network call goes through the suspend helper fetch, which
 * returns the body or null and never throws. The companion parses date-keyed timetable JSON into
 * Day lists, and merge lets newer days replace older ones with the same date.
 */
package com.cybenex.tame

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Calendar
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * pass is appended to every request query; prefs holds the cached lists, their versions, the
 * history and the pins; upgradeVersion receives any app version string from the server other than
 * CURRENTVERSION.
 */
class API(private val pass: String, val prefs: SharedPreferences, val mainContext: Context, val upgradeVersion: (version: String) -> Unit) {
    /**
     * Bound to the main looper so toastFromAsync can show a Toast from a background thread.
     */
    private val mainLooperHandler = Handler(mainContext.mainLooper)
    /**
     * Holds the Promise of the most recent getTimeTable call; being lateinit, reading it before
     * the first call throws.
     */
    private lateinit var latestTameResponse: Promise<TameResponse?>
    /**
     * Set early for the default person, and again after any successful parse, whoever was
     * requested.
     */
    var currentlyDisplayingTimetable: Searchable? = null
    // =======================================
    // ========== MAIN TIMETABLE =============
    // =======================================
    fun getTimeTable(searchable: Searchable, settings: Settings): Promise<TameResponse?> {
       // This runs before fetching, so for the default person the value changes even if the
       // request later fails.
       if(searchable.equal(settings.defaultPerson)) {
           currentlyDisplayingTimetable = searchable
       }
        println("Fetching timetable of ${searchable.name} (${searchable.type.name}, ${searchable.id})")
        // The block receives an onFailed callback; a failed fetch calls it through onError and the
        // block then yields null instead of a response.
        latestTameResponse = Promise<TameResponse?> {
            onFailed: () -> Unit ->
                val latestDataText = fetch(FetchMethod.Timetable, searchable.type.asField(), searchable.id){
                    println("Failed to fetch timetable of ${searchable.name} (${searchable.type.name}, ${searchable.id})")
                    onFailed()
                } ?: return@Promise null
                println("Got timetable for ${searchable.name} (${searchable.type.name}, ${searchable.id})")
                val jsonElement = Json.parseToJsonElement(latestDataText)
                // A response without "v" throws; inside it, t, s, r, c and g are list versions,
                // each defaulting to 0 when missing.
                val vJSON = jsonElement.jsonObject["v"] ?: throw IllegalStateException("Server fields")
                val v = FieldVersions(
                    timegrid = vJSON.jsonObject["t"]?.jsonPrimitive?.intOrNull ?: 0,
                    students = vJSON.jsonObject["s"]?.jsonPrimitive?.intOrNull ?: 0,
                    rooms = vJSON.jsonObject["r"]?.jsonPrimitive?.intOrNull ?: 0,
                    clazzes = vJSON.jsonObject["c"]?.jsonPrimitive?.intOrNull ?: 0,
                    teachers = vJSON.jsonObject["g"]?.jsonPrimitive?.intOrNull ?: 0,
                )
                // CURRENTVERSION is the marker for no new version. Any other string is passed to
                // upgradeVersion.
                val newVersion = vJSON.jsonObject["v"]?.jsonPrimitive?.contentOrNull ?: CURRENTVERSION
                if(newVersion != CURRENTVERSION) { upgradeVersion(newVersion) }

                // Each server version is compared with the stored one, which defaults to 0.
                // Example: stored ALLROOMSV 3 and server r 4 means only getRoomField(4) runs
                // below.
                if (
                    v.timegrid != prefs.getInt(SPK.TIMEGRIDV, 0) ||
                    v.students != prefs.getInt(SPK.ALLSTUDENTSV, 0) ||
                    v.rooms != prefs.getInt(SPK.ALLROOMSV, 0) ||
                    v.clazzes != prefs.getInt(SPK.ALLCLAZZESV, 0) ||
                    v.teachers != prefs.getInt(SPK.ALLTEACHERSV, 0)
                ) {
                    // The refreshes run detached, so the timetable result does not wait for them.
                    // They run in order, each get() finishing before the next check; if one
                    // throws, the remaining lists are left for a later timetable fetch.
                    async {
                        if (v.timegrid != prefs.getInt(SPK.TIMEGRIDV, 0)) getTimegridField(v.timegrid).get()
                        if (v.students != prefs.getInt(SPK.ALLSTUDENTSV, 0)) getStudentField(v.students).get()
                        if (v.rooms != prefs.getInt(SPK.ALLROOMSV, 0)) getRoomField(v.rooms).get()
                        if (v.clazzes != prefs.getInt(SPK.ALLCLAZZESV, 0)) getClazzField(v.clazzes).get()
                        if (v.teachers != prefs.getInt(SPK.ALLTEACHERSV, 0)) getTeacherField(v.teachers).get()
                    }
                }
                // "d" maps date strings to lesson arrays; its absence throws.
                val timetabledataJSON = jsonElement.jsonObject["d"]?.jsonObject ?: throw IllegalStateException("Timetalbe JSON")

            // For the default person, the new days are merged over the saved history, so a date in
            // both keeps the new version. The result, merged once more with the stored history, is
            // written back together with the last-update timestamp that getLastUpdateTimestamp
            // reads; apply() writes it asynchronously.
            val timetable = if(searchable.equal(settings.defaultPerson)) {
                    // Neuer Stundenplan wird mit dem gespeicherten Verlauf zusammengeführt
                    val newTimetable = timetableByJson(timetabledataJSON)
                    val oldSaved = timetableByJson(Json.parseToJsonElement(prefs.getString(SPK.HISTORY,"{}") ?: "{}").jsonObject)
                    newTimetable.merge(oldSaved).also {
                        // Zusammengeführten Verlauf speichern
                        prefs.edit().putString(SPK.HISTORY,
                            daysToJson(
                                it.merge(Json.parseToJsonElement(prefs.getString(SPK.HISTORY,"{}") ?: "{}").jsonObject.let { timetableByJson(it) })
                            )
                        ).putLong(SPK.DEFAULTSTUDENTLASTUPDATETIMESTAMP, System.currentTimeMillis()).apply()
                    }
                } else {
                    // EXTERNAL WEISOBJEKT (NOT THE DEFAULT PERSON)
                    timetableByJson(timetabledataJSON)
                }
                // Only reached on success, so a failed request for another searchable leaves the
                // previous value.
                currentlyDisplayingTimetable = searchable
                TameResponse(
                    timeTable = timetable
                )
            }.failed {
                println("Request gone wrong")
            }
       // The Promise is returned at once; callers wait on it for the TameResponse or null.
       return latestTameResponse
    }
    // ==================================================
    // ================= HELPER FOR FETCHING ============
    // ==================================================
    private suspend fun fetch(method: FetchMethod, field: Fields?, id: Int? = null, onError: (((e: Exception) -> Unit)?) = null): String? {
        // Builds a GET URL and returns the body for a 200 response, otherwise null. A non-200 code
        // or any Exception is passed to onError instead of propagating, so callers only need the
        // null check.
        println("Trying to fetch ${method.name} ${field?.name} of ${id}")
        // Runs on the IO dispatcher so the blocking connection stays off the caller's thread.
        return withContext(Dispatchers.IO) {
            val start = System.currentTimeMillis()
            var text: String? = null
            try {
                // The base URL can be replaced through the system property tame.api; type and id
                // are added only when field or id is not null, so getFreeRooms sends only key,
                // pass and method.
                val url = URL(
                    "${System.getProperty("tame.api") ?: "https://api.example/tame/s/_api.php"}?key=${ENV.API_KEY}&pass=${pass}&method=${method.fetchName}${
                        if (field != null) "&type=${field.fetchName}" else ""
                    }" +
                            if (id != null) "&id=${id}" else ""
                )
                // Query (key, pass) is left out of the log
                println("Fetching: ${url.protocol}://${url.host}${url.path}")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    doOutput = true
                }
                // On a non-200 code the body is never read and text stays null.
                if (connection.responseCode != 200) {
                    println("Fetching ${method.name} of ${id} (${field?.name}) failed due to no successful response code")
                    onError?.invoke(Exception("No successful response code"))
                } else {
                    println("Fetch success")
                    text = connection.inputStream.bufferedReader().use { it.readText() }
                }
                connection.disconnect()
            }catch (e: UnknownHostException){
                println("Fetch failed UnknownHostException")
                e.printStackTrace()
                onError?.invoke(e)
            }catch (e: Exception){
                println("Fetch failed other")
                e.printStackTrace()
                onError?.invoke(e)
            }
            // Logs the elapsed time, measured from before the URL is built.
            println("Fetch ${if(text != null) "completed" else "failed"} in ${System.currentTimeMillis() - start}ms")
            // text is null on every failure path, including a caught exception.
            text
        }
    }
    // =================================================
    // ======================= GENERAL =================
    // =================================================
    // Basierend auf Standardpersonentimestamp, AKA API Last Update
    fun getLastUpdateTimestamp(millisTime: Long? = null): String {
        // With no saved timestamp the default 0 means the epoch, which falls through to the
        // day.month branch.
        val timestamp = millisTime ?: prefs.getLong(SPK.DEFAULTSTUDENTLASTUPDATETIMESTAMP, 0L)
        val timestampCalendar = Calendar.getInstance().apply {
            timeInMillis = timestamp
        }
        val current = Calendar.getInstance()
        // Counts calendar days: late yesterday evening gives 1, even shortly after midnight.
        val diffToToday = ChronoUnit.DAYS.between(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now())
        // Minutes are padded and hours are not: 9:07 is shown as "Heute, 9:07".
        val minutes = timestampCalendar.get(Calendar.MINUTE).toString().padStart(2, '0')
        // Checks run in order: 0, 1 or 2 calendar days back give relative labels; then a matching
        // week-year and week number gives the weekday and hour, such as "Montag 14 Uhr"; anything
        // else gives day.month with no year, such as "3.11".
        return if(diffToToday==0L) {
            "Heute, ${timestampCalendar.get(Calendar.HOUR_OF_DAY)}:$minutes"
        } else if (diffToToday==1L) {
            "Gestern, ${timestampCalendar.get(Calendar.HOUR_OF_DAY)}:$minutes"
        } else if(diffToToday==2L) {
            "Vorgestern, ${timestampCalendar.get(Calendar.HOUR_OF_DAY)}:$minutes"
        } else if(current.weekYear==timestampCalendar.weekYear && current.get(Calendar.WEEK_OF_YEAR)==timestampCalendar.get(Calendar.WEEK_OF_YEAR)) {
            // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes this array, which starts at
            // Sonntag.
            val day = arrayOf("Sonntag", "Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag", "Samstag")[timestampCalendar.get(Calendar.DAY_OF_WEEK) - 1]
            "$day ${timestampCalendar.get(Calendar.HOUR_OF_DAY)} Uhr"
        } else {
            "${timestampCalendar.get(Calendar.DATE)}.${timestampCalendar.get(Calendar.MONTH) + 1}"
        }
    }
// =======================================
// ========== TIMETABLE INFO =============
// =======================================
    fun getClazzField(predictedVersion: Int): Promise<List<ClazzField>> = Promise {
        // A null fetch throws, so the Promise fails rather than storing an empty list. Entries map
        // n to name and i to id, with defaults "" and 0.
        val jsonElement = Json.parseToJsonElement(
            fetch(FetchMethod.Fields, Fields.Clazz) ?: throw IllegalStateException("Cant fetch server")
        )
        val fields = jsonElement.jsonArray.map {
            ClazzField(
                name = it.jsonObject["n"]?.jsonPrimitive?.contentOrNull ?: "",
                id = it.jsonObject["i"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
        // The version stored is the one the caller passes from the timetable response, not one
        // read from this reply. commit() writes synchronously before the list is returned; as a
        // string set of "name;id", duplicates collapse and order is lost.
        prefs.edit()
            .putInt(SPK.ALLCLAZZESV, predictedVersion)
            .putStringSet(SPK.ALLCLAZZES, fields.map { clazzField -> clazzField.name + ";" + clazzField.id }.toSet())
            .commit()
        fields
    }
    /**
     * Same flow as getClazzField, stored under ALLSTUDENTS as "name;id".
     */
    fun getStudentField(predictedVersion: Int): Promise<List<StudentField>> = Promise {
        val jsonElement = Json.parseToJsonElement(
            fetch(FetchMethod.Fields, Fields.Student) ?: throw IllegalStateException("Cant fetch server")
        )
        val fields = jsonElement.jsonArray.map {
            StudentField(
                name = it.jsonObject["n"]?.jsonPrimitive?.contentOrNull ?: "",
                id = it.jsonObject["i"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
        prefs.edit()
            .putInt(SPK.ALLSTUDENTSV, predictedVersion)
            .putStringSet(SPK.ALLSTUDENTS, fields.map { userField -> userField.name + ";" + userField.id }.toSet())
            .commit()
        fields
    }
    /**
     * Entries map s to start and e to end, stored as "start;end".
     */
    fun getTimegridField(predictedVersion: Int): Promise<List<TimegridField>> = Promise {
        val jsonElement = Json.parseToJsonElement(
            fetch(FetchMethod.Fields, Fields.Timegrid) ?: throw IllegalStateException("Cant fetch server")
        )
        val fields = jsonElement.jsonArray.map {
            TimegridField(
                start = it.jsonObject["s"]?.jsonPrimitive?.intOrNull ?: 0,
                end = it.jsonObject["e"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
        prefs.edit()
            .putInt(SPK.TIMEGRIDV, predictedVersion)
            .putStringSet(SPK.TIMEGRID, fields.map { timegridfield -> timegridfield.start.toString() + ";" + timegridfield.end }.toSet())
            .commit()
        fields
    }

    /**
     * Entries map f to name, k to kz and i to id, stored as "name;kz;id".
     */
    fun getTeacherField(predictedVersion: Int): Promise<List<TeacherField>> = Promise {
        val jsonElement = Json.parseToJsonElement(
            fetch(FetchMethod.Fields, Fields.Teacher) ?: throw IllegalStateException("Cant fetch server")
        )
        val fields = jsonElement.jsonArray.map {
            TeacherField(
                name = it.jsonObject["f"]?.jsonPrimitive?.contentOrNull ?: "",
                kz = it.jsonObject["k"]?.jsonPrimitive?.contentOrNull ?: "",
                id = it.jsonObject["i"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
        prefs.edit()
            .putInt(SPK.ALLTEACHERSV, predictedVersion)
            .putStringSet(SPK.ALLTEACHERS, fields.map { teacherField -> teacherField.name + ";" + teacherField.kz + ";" + teacherField.id }.toSet())
            .commit()
        fields
    }

    /**
     * Entries map r to name and i to id, stored under ALLROOMS as "name;id".
     */
    fun getRoomField(predictedVersion: Int): Promise<List<RoomField>> = Promise {
        val jsonElement = Json.parseToJsonElement(
            fetch(FetchMethod.Fields, Fields.Room) ?: throw IllegalStateException("Cant fetch server")
        )
        val fields = jsonElement.jsonArray.map {
            RoomField(
                name = it.jsonObject["r"]?.jsonPrimitive?.contentOrNull ?: "",
                id = it.jsonObject["i"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
        prefs.edit()
            .putInt(SPK.ALLROOMSV, predictedVersion)
            .putStringSet(SPK.ALLROOMS, fields.map { roomField -> roomField.name + ";" + roomField.id }.toSet())
            .commit()
        fields
    }
    // =======================================
    // ================= PINS ================
    // =======================================
                fun getAllPins(): List<Searchable> {
        // Pins live as one JSON array string; with nothing saved, the default "[]" gives an empty
        // list.
        val json = Json.parseToJsonElement(prefs.getString(SPK.ALLPINS,"[]") ?: "[]")
        return json.jsonArray.map { Searchable.parse(it.jsonObject) }
    }
    /**
     * Toggles a pin by Searchable.equal rather than ==: an absent one is appended at the end, a
     * present one is removed with every equal entry. Example: pins [A, B]; clicking B gives [A],
     * then clicking C gives [A, C].
     */
    fun pinClick(it: Searchable) {
        val currentPins = getAllPins().toMutableList()
        val hasIt = currentPins.firstOrNull { pin -> pin.equal(it) }
        if(hasIt==null) currentPins.add(it)
        else currentPins.removeAll { pin -> pin.equal(it) }

        // The array is rebuilt by joining each pin's jsonify() output, and getAllPins reads it
        // back through Searchable.parse.
        prefs.edit().putString(
            SPK.ALLPINS,
            "[${currentPins.joinToString(",") { pin -> pin.jsonify() }}]"
        ).apply()
    }
    // =======================================
    // ================ FREEROOM ================
    // =======================================
    fun getFreeRooms(): Promise<List<RoomField>?> = Promise {
        // Unlike the lookup lists, the result is not cached, and a missing id defaults to -1
        // rather than 0.
        onFailed ->
        val freeroomJSON = fetch(FetchMethod.FreeRooms, null, null)
        if(freeroomJSON == null) {
            onFailed()
            return@Promise null
        }
        val jsonElement = Json.parseToJsonElement(freeroomJSON)
        jsonElement.jsonArray.map {
            RoomField(
                name = it.jsonObject["r"]?.jsonPrimitive?.contentOrNull ?: "",
                id = it.jsonObject["i"]?.jsonPrimitive?.intOrNull ?: -1,
            )
        }
    }
    // =======================================
    // ================= UTILS ===============
    // =======================================
    fun toastFromAsync(message: String) {
        // Toast must be shown from a looper thread, so the call is posted to the main one.
        mainLooperHandler.post {
            Toast.makeText(
                mainContext,
                message,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        /**
         * The no-upgrade marker: getTimeTable hands any other version to upgradeVersion.
         */
        const val CURRENTVERSION = "0.0.0"
        /**
         * Each top-level key becomes one Day's date, and its value must be an array or parsing
         * throws; "{}" gives an empty list, which is why "{}" works as the HISTORY default. In
         * each lesson, s and e are minutes, and c, r, f and t hold classes, room, subject and
         * teacher; missing objects give empty strings and 0, and a flag is true only when its
         * value is the integer 1.
         */
        fun timetableByJson(json: JsonObject): List<Day> = json.keys.map { day ->
            Day(
                date = day,
                timetableLessons = (json[day]?.jsonArray ?: throw IllegalStateException("Timetalbe Parsing Error"))
                    .map { it.jsonObject }.map { lesson ->
                        TimetableLesson(
                            startInMin = lesson["s"]?.jsonPrimitive?.intOrNull ?: 0,
                            endInMin = lesson["e"]?.jsonPrimitive?.intOrNull ?: 0,
                            classes = lesson["c"]?.jsonArray?.map { it.jsonObject }?.map { clazz ->
                                TimetableClazzes(
                                    shortName = clazz["n"]?.jsonPrimitive?.contentOrNull ?: "",
                                    fullName = clazz["l"]?.jsonPrimitive?.contentOrNull ?: ""
                                )
                            } ?: listOf(),
                            timetableRoom = lesson["r"].let {
                                TimetableRoom(
                                    name = it?.jsonObject?.get("r")?.jsonPrimitive?.contentOrNull ?: "",
                                    isChange = it?.jsonObject?.get("c")?.jsonPrimitive?.intOrNull == 1
                                )
                            },
                            timetableSubject = lesson["f"].let {
                                TimetableSubject(
                                    id = it?.jsonObject?.get("i")?.jsonPrimitive?.intOrNull ?: 0,
                                    course = it?.jsonObject?.get("n")?.jsonPrimitive?.contentOrNull ?: "",
                                    fullName = it?.jsonObject?.get("l")?.jsonPrimitive?.contentOrNull ?: "",
                                    isFree = it?.jsonObject?.get("y")?.jsonPrimitive?.intOrNull == 1
                                )
                            },
                            timetableTeacher = lesson["t"].let {
                                TimetableTeacher(
                                    name = it?.jsonObject?.get("t")?.jsonPrimitive?.contentOrNull ?: "",
                                    isChange = it?.jsonObject?.get("c")?.jsonPrimitive?.intOrNull == 1
                                )
                            }
                        )
                    }
            )
        }

        /**
         * The string is stored under HISTORY and read back through timetableByJson, so the
         * jsonify() pieces need to form the members of one JSON object.
         */
        fun daysToJson(timetable: List<Day>): String = "{" + timetable.joinToString(",") {
            it.jsonify()
        } + "}"
    }
}

/**
 * The receiver wins: secondary days sharing a date with a receiver day are dropped, then the
 * receiver's days are appended. Example: this [Mon new, Tue] and secondary [Sun, Mon old] give
 * [Sun, Mon new, Tue]. A null secondary returns the receiver unchanged.
 */
fun List<Day>.merge(secondaryList: List<Day>?): List<Day> {
  if(secondaryList==null)return this
  val list = secondaryList.toMutableList()
  forEach { day->
    list.removeIf {
      it.date == day.date
    }
  }
  list.addAll(this)
  return list.toList()
}
/**
 * Fire-and-forget: every call gets its own scope, so nothing can cancel or await it. An exception,
 * such as the one a failed Promise's get() rethrows, ends only this call.
 */
fun async(func: suspend ()->Unit){
  // Runs on the Default dispatcher; the handler only prints the stack trace.
  CoroutineScope(Dispatchers.Default).launch(CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
    func()
  }
}
/**
 * Runs func only when the receiver is true.
 */
fun Boolean.If(func: ()->Unit){
  if(this) func()
}
/**
 * Works like a conditional expression: true.If(a, b) gives a.
 */
fun <T> Boolean.If(s: T, s1: T): T{
  return if(this) s else s1
}
/**
 * Not declared as an operator, so it is called by name only: 5.plus(true) gives 6 and
 * 5.plus(false) gives 5.
 */
fun Int.plus(b:Boolean) = this+if(b) 1 else 0
/**
 * Counts how many of the two Booleans are true: true.plus(false) gives 1, true.plus(true) gives 2.
 */
fun Boolean.plus(b:Boolean) = (if(this) 1 else 0)+if(b) 1 else 0

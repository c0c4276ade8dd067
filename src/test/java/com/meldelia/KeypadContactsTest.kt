/*
 * Drives DialerActivity under Robolectric through the keypad, calls that need CALL_PHONE, the
 * contacts list and its search, the add-contact editor and the setup rows for roles and
 * permissions. DeviceContacts is registered in the constructor, before the compose rule launches
 * the activity, so the app's first contacts query reaches it. started() takes each intent the
 * activity starts off a queue, so checks consume intents in the order the app sent them. answer()
 * plays the system's permission dialog: it changes the app's granted set, then delivers the
 * dialog's result.
 */
package com.meldelia

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The device's phone entries. Robolectric's SQLite has no Linux-Arm build, so the query is answered
 * here as SQLite would answer the shape the app sends ("col LIKE ? OR …", "col COLLATE NOCASE ASC");
 * any other shape fails, so a changed query is noticed.
 */
class DeviceContacts : ContentProvider() {
    /**
     * Rows are out of name order and one name is lower-case. Upper-case letters sort before
     * lower-case ones, so a case-sensitive sort would put that name last and the tests' expected
     * order would fail.
     */
    private val rows = listOf(
        mapOf(Phone._ID to 1L, Phone.DISPLAY_NAME to "Carol Diaz", Phone.NUMBER to "555-0199"),
        mapOf(Phone._ID to 2L, Phone.DISPLAY_NAME to "alice Ng", Phone.NUMBER to "555-0100"),
        mapOf(Phone._ID to 3L, Phone.DISPLAY_NAME to "Bob Stone", Phone.NUMBER to "555-0142"),
        mapOf(Phone._ID to 4L, Phone.DISPLAY_NAME to "Dan", Phone.NUMBER to ""),
    )

    override fun onCreate() = true

    /**
     * projection may be null only when no row matches, since addRow reads it with !!.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(projection).apply {
            // Each " OR " clause gives its column name, in order, so term i is matched against
            // args[i]. An unknown column makes require throw with the whole selection as its
            // message.
            val terms = selection?.split(" OR ")?.map { it.removeSuffix(" LIKE ?").also { c -> require(c in rows[0]) { selection } } }
            // With no sortOrder every row sorts on the empty string and, the sort being stable,
            // keeps the order listed above.
            val sortColumn = sortOrder?.removeSuffix(" COLLATE NOCASE ASC")?.also { require(it in rows[0]) { sortOrder } }
            // Values are compared as text, so the id 2 is matched as "2".
            rows.filter { row -> terms == null || terms.indices.any { like("${row[terms[it]]}", args!![it]) } }
                .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { row -> sortColumn?.let { "${row[it]}" }.orEmpty() })
                .forEach { row -> addRow(projection!!.map { row[it] }) }
        }

    /**
     * Each % becomes .* and the parts between are escaped and matched literally, over the whole
     * value and ignoring case. So "%car%" behaves as .*car.* and also finds "Car".
     */
    private fun like(value: String, pattern: String) =
        Regex(pattern.split('%').joinToString(".*") { Regex.escape(it) }, RegexOption.IGNORE_CASE).matches(value)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class KeypadContactsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<DialerActivity>()

    private val app = ApplicationProvider.getApplicationContext<CallGuardApplication>()

    init {
        Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)
    }

    @Test
    fun keysDialAndBackspaceErases() {
        dial("12#*0")
        composeRule.onNodeWithTag("dialed_number").assertTextEquals("12#*0")
        composeRule.onNodeWithContentDescription("Backspace").performClick()
        composeRule.onNodeWithTag("dialed_number").assertTextEquals("12#*")
        // A long press on 0 types the "+" under it.
        composeRule.onNodeWithTag("key_0").performTouchInput { longClick() }
        composeRule.onNodeWithTag("dialed_number").assertTextEquals("12#*+")
    }

    @Test
    fun aCallAsksForPhonePermissionAndAGrantDialsTheQueuedNumber() {
        dial("5551234")
        click("Call")
        answer(CALL_PHONE, granted = false)
        assertEquals("CallGuard needs Phone permission to place calls directly.", ShadowToast.getTextOfLatestToast())
        // answer() already took the dialog off the queue, so null here means no call followed the
        // denial.
        assertNull(started())
        click("Call")
        // The grant alone places the call: assertCall reads ACTION_CALL with tel:5551234 without
        // another tap.
        answer(CALL_PHONE, granted = true)
        assertCall("5551234")
        // Granted now: the next call goes straight out.
        click("Call")
        assertCall("5551234")
    }

    @Test
    fun contactsAreListedByNameFilteredByTheQueryCopiedToTheKeypadAndCalled() {
        // A copied number replaces what was dialed.
        dial("9")
        click("Contacts")
        click("Allow contacts")
        answer(READ_CONTACTS, granted = true)
        // Dan has no number, so he can't be called and isn't listed.
        assertNames("alice Ng", "Bob Stone", "Carol Diaz")
        // The search box is the only node with a set-text action; "car" keeps one row, found
        // despite the name's capital C.
        composeRule.onNode(hasSetTextAction()).performTextInput("car")
        assertNames("Carol Diaz")
        // The replacement drops "car", and "0142" occurs in no name. Only a match on the number
        // column can therefore keep the one contact whose number ends in it.
        composeRule.onNode(hasSetTextAction()).performTextReplacement("0142")
        assertNames("Bob Stone")
        // The number is copied as stored, dash included.
        composeRule.onNodeWithContentDescription("Keypad Bob Stone").performClick()
        composeRule.onNodeWithTag("dialed_number").assertTextEquals("555-0142")
        click("Contacts")
        composeRule.onNodeWithContentDescription("Call Bob Stone").performClick()
        // CALL_PHONE was never granted in this test, so calling from the list raises the same
        // request as the keypad's Call.
        answer(CALL_PHONE, granted = true)
        assertCall("555-0142")
        click("Open Contacts app")
        assertEquals(ContactsContract.Contacts.CONTENT_URI, started()!!.data)
    }

    @Test
    fun addContactOpensTheSystemEditorWithTheNumber() {
        dial("5550177")
        click("Add contact")
        // A second tap while the editor opens opens no other.
        click("Add contact")
        // Two taps started exactly one intent: it is taken here, and the assertNull below shows
        // nothing else was queued.
        val editor = started()!!
        assertNull(started())
        assertEquals(Intent.ACTION_INSERT to ContactsContract.Contacts.CONTENT_URI, editor.action to editor.data)
        assertEquals("5550177", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        // Contacts were allowed meanwhile; coming back from the editor reads the permission again.
        shadowOf(app).grantPermissions(READ_CONTACTS)
        // Delivers the editor's result as a return from it would. The list then shows with no
        // dialog to answer, since READ_CONTACTS is already held.
        shadowOf(composeRule.activity).receiveResult(editor, Activity.RESULT_OK, null)
        click("Contacts")
        assertNames("alice Ng", "Bob Stone", "Carol Diaz")
    }

    @Test
    fun eachRoleAndPermissionRowTurnsGrantedAfterItsGrant() {
        openPermissions()
        val roles = shadowOf(app.getSystemService(RoleManager::class.java))
        listOf(RoleManager.ROLE_DIALER, RoleManager.ROLE_CALL_SCREENING).forEachIndexed { index, role ->
            composeRule.onAllNodesWithText("Enable")[0].performClick()
            val request = started()!!
            assertEquals(RoleManager.ACTION_REQUEST_ROLE to role, request.action to request.getStringExtra(Intent.EXTRA_ROLE_NAME))
            roles.addHeldRole(role)
            shadowOf(composeRule.activity).receiveResult(request, Activity.RESULT_OK, null)
            composeRule.onAllNodesWithText("Granted").assertCountEquals(index + 1)
        }
        listOf(READ_CONTACTS, POST_NOTIFICATIONS, CALL_PHONE).forEachIndexed { index, permission ->
            composeRule.onAllNodesWithText("Allow")[0].performClick()
            answer(permission, granted = true)
            // The two roles already show Granted, so the count runs 3, 4, then 5.
            composeRule.onAllNodesWithText("Granted").assertCountEquals(index + 3)
        }
    }

    @Test
    fun rolesAndPermissionsHeldAtStartShowAsGrantedAndACallNeedsNoAsking() {
        shadowOf(app.getSystemService(RoleManager::class.java)).apply {
            addHeldRole(RoleManager.ROLE_DIALER)
            addHeldRole(RoleManager.ROLE_CALL_SCREENING)
        }
        shadowOf(app).grantPermissions(READ_CONTACTS, POST_NOTIFICATIONS, CALL_PHONE)
        // Recreating makes the activity read the roles and permissions set above on start, as if
        // they were held before launch.
        composeRule.activityRule.scenario.recreate()
        openPermissions()
        composeRule.onAllNodesWithText("Granted").assertCountEquals(5)
        click("Keypad")
        dial("5550100")
        // CALL_PHONE is held, so the next started intent is the call itself, not a permission
        // request.
        click("Call")
        assertCall("5550100")
    }

    @Test
    fun settingsOpensOneSectionAtATime() {
        openPermissions()
        click("Call Behavior")
        composeRule.onNodeWithText("Show AI handoff actions").assertExists()
        composeRule.onNodeWithText("Phone calls").assertDoesNotExist()
        click("Call Behavior")
        composeRule.onNodeWithText("Show AI handoff actions").assertDoesNotExist()
    }

    private fun dial(number: String) = number.forEach { composeRule.onNodeWithTag("key_$it").performClick() }

    /**
     * waitForIdle lets recomposition and the work it starts settle before the next check.
     */
    private fun click(label: String) {
        composeRule.onNode(hasText(label) or hasContentDescription(label)).performClick()
        composeRule.waitForIdle()
    }

    private fun openPermissions() {
        click("Settings")
        click("Setup & permissions")
    }

    /**
     * nextStartedActivity removes the intent it returns and gives null once none are left.
     */
    private fun started(): Intent? = shadowOf(composeRule.activity).nextStartedActivity

    private fun assertCall(number: String) {
        val call = started()!!
        // The number goes into the tel: URI as dialed, so "555-0142" must arrive as
        // "tel:555-0142".
        assertEquals(Intent.ACTION_CALL to "tel:$number", call.action to call.dataString)
    }

    /** Answers the permission dialog that the app has just opened, as the user would. */
    private fun answer(permission: String, granted: Boolean) {
        val dialog = started()!!
        val asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)
        // The dialog must ask for exactly this one permission; a request for two permissions, or
        // for another one, fails here.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS to listOf(permission), dialog.action to asked?.toList())
        // The granted set changes before the result arrives, so a check the app makes on receiving
        // it already sees the answer.
        if (granted) shadowOf(app).grantPermissions(permission) else shadowOf(app).denyPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result))
        shadowOf(composeRule.activity).receiveResult(dialog, Activity.RESULT_OK, answer)
        composeRule.waitForIdle()
    }

    /**
     * Each contact row carries the content description "Keypad <name>"; stripping the prefix gives
     * the names in screen order.
     */
    private fun names() = composeRule.onAllNodes(hasContentDescription("Keypad ", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.ContentDescription].single().removePrefix("Keypad ") }

    private fun assertNames(vararg expected: String) {
        // waitUntil throws on timeout. runCatching drops that, so the assertEquals below reports
        // expected against actual names instead.
        runCatching { composeRule.waitUntil(10_000) { names() == expected.toList() } }
        assertEquals(expected.toList(), names())
    }
}

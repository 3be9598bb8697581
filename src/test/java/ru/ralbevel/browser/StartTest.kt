package ru.ralbevel.browser

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun opensTheNewTabPageWithTheBottomBar() {
        assertEquals(NEWTAB, shadowOf(rule.activity.tab.web).lastLoadedUrl)
        for (label in listOf("Назад", "Вперёд", "Помощник", "Вкладки: 1", "Меню")) {
            rule.onNodeWithContentDescription(label).assertIsDisplayed()
        }
    }
}

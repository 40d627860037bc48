/*
 * Drives side screens of the dashboard through DashboardTest's static helpers: the recall screen
 * for the most recent clearance instruction, the usage instructions pages, and the tour with its
 * video player. recall opens the recall screen from the dashboard menu and turns it into strings:
 * first the header text with the resource name of its background, then one label=value string per
 * list row. A whole screen state can then be compared as one list. The recall test changes the
 * stored instruction and the account state, trial expired and then paid, and refreshes the account
 * with RetrieveVehicleCountTask and settle before each read.
 */
package com.pridatra.agatha;

import static com.pridatra.agatha.DashboardTest.DAY;
import static com.pridatra.agatha.DashboardTest.app;
import static com.pridatra.agatha.DashboardTest.click;
import static com.pridatra.agatha.DashboardTest.find;
import static com.pridatra.agatha.DashboardTest.next;
import static com.pridatra.agatha.DashboardTest.nextScreen;
import static com.pridatra.agatha.DashboardTest.open;
import static com.pridatra.agatha.DashboardTest.session;
import static com.pridatra.agatha.DashboardTest.settle;
import static com.pridatra.agatha.DashboardTest.signIn;
import static com.pridatra.agatha.DashboardTest.str;
import static com.pridatra.agatha.DashboardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.DashboardActivity;
import com.pridatra.agatha.activities.TourActivity;
import com.pridatra.agatha.activities.TransactionDetailsActivity;
import com.pridatra.agatha.activities.UsageInstructionsActivity;
import com.pridatra.agatha.tasks.RetrieveVehicleCountTask;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.Fence;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class ScreensTest extends AppTestCase {

    /** The recall screen as the dashboard menu opens it: header on its background, then the rows. */
    static List<String> recall(DashboardActivity d) {
        // The menu click only records an intent; next() takes it, and a new
        // TransactionDetailsActivity is built each call so it shows the session as it is now.
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_recall);
        Activity t = Robolectric.buildActivity(TransactionDetailsActivity.class, next()).setup().get();
        View header = t.findViewById(R.id.header_instruction);
        // getCreatedFromResId gives the drawable resource the header background came from, e.g.
        // "Bypass on gradient_green".
        List<String> shown = new ArrayList<>(List.of(text(t, R.id.header_instruction) + " on "
                + app().getResources().getResourceEntryName(shadowOf(header.getBackground()).getCreatedFromResId())));
        ListView list = t.findViewById(R.id.transaction_details_list_items);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView and read from its two standard text
            // views.
            View row = list.getAdapter().getView(i, null, list);
            shown.add(text(row, android.R.id.text1) + "=" + text(row, android.R.id.text2));
        }
        return shown;
    }

    @Test
    public void recallShowsTheMostRecentInstruction() throws Throwable {
        signIn("pending");
        DashboardActivity d = open().get();
        // With no instruction stored, the header reads No Recent Activity on grey and the rows
        // hold dashes.
        assertEquals(List.of("No Recent Activity on gradient_grey", "Date=-", "Site=-"), recall(d));

        // A bypass at a site, stored as the fence service stores it.
        Fence fence = new Fence();
        fence.location = "Example Weigh Station Northbound";
        ClearanceTransaction t = new ClearanceTransaction(app(), fence, ClearanceTransaction.Commands.BYPASS);
        t.sris_Trans = "100001";
        session().setMostRecentInstruction(t);
        // The date row uses the default date-time format of the transaction timestamp, so the
        // expectation follows the test's locale.
        String date = "Date=" + DateFormat.getDateTimeInstance().format(t.timestamp), site = "Site=" + fence.location;
        assertEquals(List.of("Bypass on gradient_green", date, "Licence plate=EXT-401", site, "Transaction ID=100001"), recall(d));

        // Trial over: date and site only, no instruction.
        store.setTrialExpiration(2006, System.currentTimeMillis() - 2 * DAY);
        new RetrieveVehicleCountTask(app()).start();
        settle();
        // The header text is empty, so the string starts with " on". The green background stays,
        // and the plate and transaction ID rows are gone.
        assertEquals(List.of(" on gradient_green", date, site), recall(d));

        // Subscriber: carrier and unit too; a defaulted pull-in.
        store.makePaid("pending@example.com");
        new RetrieveVehicleCountTask(app()).start();
        settle();
        // The same transaction, changed to PULLIN and stored again, shows Follow Road Signs on
        // white, plus the carrier and unit rows paid accounts get.
        t.updateCommand(ClearanceTransaction.Commands.PULLIN);
        session().setMostRecentInstruction(t);
        assertEquals(List.of("Follow Road Signs on gradient_white", date, "Carrier=Example Freight Lines", "Unit=Unit 401",
                "Licence plate=EXT-401", site, "Transaction ID=100001"), recall(d));
    }

    @Test
    public void usageInstructionsSwitchPagesAndPlayTheTour() throws Throwable {
        signIn("pending");
        DashboardActivity d = open().get();
        click(d, R.id.usage_instructions_service_indication_heads_up);
        Activity u = Robolectric.buildActivity(UsageInstructionsActivity.class, next()).setup().get();
        assertEquals(str(R.string.usage_instructions_alerts_title), text(u, R.id.usage_instructions_sub_title));
        click(u, R.id.usage_instructions_service_indication_bypass);
        assertEquals(str(R.string.usage_instructions_bypass_message), text(u, R.id.usage_instructions_sub_message));
        // The page button not selected is dimmed to exactly 0.5 alpha, since the delta is 0.
        assertEquals(0.5f, u.findViewById(R.id.usage_instructions_service_indication_heads_up).getAlpha(), 0f);
        click(u, R.id.usage_instructions_service_indication_heads_up);
        assertEquals(str(R.string.usage_instructions_alerts_message), text(u, R.id.usage_instructions_sub_message));
        assertEquals(0.5f, u.findViewById(R.id.usage_instructions_service_indication_bypass).getAlpha(), 0f);

        // find returns the first Button in the window's view tree; the only one checked here is
        // the one that opens the tour.
        find(u.getWindow().getDecorView(), Button.class).performClick();
        assertEquals(".activities.TourActivity", nextScreen());

        // Help opens the tour: the player's block, with Close on screen below it.
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_help);
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, next()).setup().get();
        idle();
        YouTubePlayerSupportFragment player = (YouTubePlayerSupportFragment) tour.getSupportFragmentManager()
                .findFragmentById(R.id.youtube_fragment);
        // The tour's player fragment must have a fixed video id loaded.
        assertEquals("lccaNXHPaKY", player.getLoadedVideoId());
        View screen = tour.getWindow().getDecorView();
        Button close = find(screen, Button.class);
        int[] at = new int[2];
        close.getLocationInWindow(at);
        assertTrue(player.getView().getHeight() > 0 && close.getHeight() > 0);
        // The bottom of Close, its window y plus its height, must not pass the window's height, so
        // the button is fully on screen below the player.
        assertTrue(at[1] + close.getHeight() <= screen.getHeight());
        close.performClick();
        assertTrue(tour.isFinishing());
    }
}

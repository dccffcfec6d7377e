/*
 * Robolectric tests for notification scheduling, driven through the Casca bridge the way the page
 * would. A JSON list replaces the previous alarms, while past entries and invalid JSON schedule
 * nothing. A fired alarm posts only once POST_NOTIFICATIONS is granted, a boot broadcast restores
 * the list, and a tap with the app open reaches the page. The casca helper is shared with OtaTest.
 */
package br.com.ralvovik;

import static br.com.ralvovik.MainActivityTest.iniciar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = app.getSystemService(AlarmManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Captured once per test, so expected trigger times match exactly.
     */
    private final long agora = System.currentTimeMillis();

    static MainActivity.Casca casca(MainActivity a) {
        // Gets the object registered as "Casca" from the shadow WebView, so tests call it directly
        // from the test thread.
        return (MainActivity.Casca) shadowOf(a.web).getJavascriptInterface("Casca");
    }

    private String aviso(int id, long em) {
        // Fields as the notification test reads them back: id, trigger time em in milliseconds,
        // title t and text x.
        return "{\"id\":" + id + ",\"em\":" + em + ",\"t\":\"Colheita " + id + "\",\"x\":\"Milho pronto\"}";
    }

    private List<ScheduledAlarm> alarmes() {
        return shadowOf(am).getScheduledAlarms();
    }

    @Test public void listaAgendaSoOsFuturosESubstituiAAnterior() {
        MainActivity.Casca c = casca(iniciar());
        // Entry 2 is one second in the past, so only entry 1 is scheduled.
        c.avisos("[" + aviso(1, agora + 60000) + "," + aviso(2, agora - 1000) + "]");
        assertEquals(1, alarmes().size());
        assertEquals(agora + 60000, alarmes().get(0).getTriggerAtMs());
        // A new list replaces the old one rather than adding to it: still one alarm, now at the
        // new time.
        c.avisos("[" + aviso(3, agora + 90000) + "]");
        assertEquals(1, alarmes().size());
        assertEquals(agora + 90000, alarmes().get(0).getTriggerAtMs());
        c.limparAvisos(true);
        assertTrue(alarmes().isEmpty());
        // Invalid JSON after clearing schedules nothing and throws nothing back to the page.
        c.avisos("não é json");
        assertTrue(alarmes().isEmpty());
    }

    @Test public void alarmeMostraOAvisoQueAbreOJogo() throws Exception {
        MainActivity a = iniciar();
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.POST_NOTIFICATIONS"));
        casca(a).avisos("[" + aviso(1, agora + 60000) + "," + aviso(3, agora + 90000) + "]");
        // The first alarm fires before the grant; idle runs its handling on the main looper.
        alarmes().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());   // sem permissão

        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // After the grant, every alarm posts its own notification. The ids pinned here are 4101
        // for aviso 1 and 4103 for aviso 3.
        for (ScheduledAlarm s : alarmes()) s.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(nm).getNotification(4101);
        assertEquals(Avisos.CANAL, n.getChannelId());
        assertEquals("Colheita 1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Milho pronto", n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent opens MainActivity with the aviso extra, which onCreate and
        // onNewIntent read.
        Intent abre = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), abre.getComponent().getClassName());
        assertEquals(1, abre.getIntExtra("aviso", -1));
        assertEquals(3, shadowOf(shadowOf(nm).getNotification(4103).contentIntent)
                .getSavedIntent().getIntExtra("aviso", -1));
    }

    @Test public void religarReagendaALista() {
        casca(iniciar()).avisos("[" + aviso(1, agora + 60000) + "]");
        // Cancelling stands for a reboot wiping the pending alarms.
        am.cancel(alarmes().get(0).operation);   // o aparelho desligou: alarmes perdidos
        assertTrue(alarmes().isEmpty());
        // setPackage makes the boot broadcast reach this app; the list stored by the earlier call
        // is scheduled again at the same time.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(agora + 60000, alarmes().get(0).getTriggerAtMs());
    }

    @Test public void toqueComOAppAbertoChegaAPagina() {
        // The controller is kept so newIntent reaches the same running instance.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.Casca c = casca(ctl.get());
        assertEquals(-1, c.aviso());
        ctl.newIntent(new Intent(app, MainActivity.class).putExtra("aviso", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, c.aviso());
        // The payload is the bare number because daCasca pastes dado raw.
        assertEquals("daCasca(\"aviso\",7)", shadowOf(ctl.get().web).getLastEvaluatedJavascript());
    }
}

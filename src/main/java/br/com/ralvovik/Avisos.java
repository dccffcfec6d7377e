/*
 * Shows game notices in the notification bar even while the game is closed. The game passes
 * agendar its full JSON list of notices. agendar cancels the alarms from the previously saved
 * list, saves the new one and sets an alarm for each future entry. When an alarm fires, the Toque
 * receiver calls mostrar, which posts the notification. Ligou replays the saved list through
 * agendar. BASE + id is used both as the PendingIntent request code and as the notification id,
 * which lets limpar find and cancel what alarme created.
 */
package br.com.ralvovik;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Avisos de fora do jogo: o aviso agendado aparece na barra de avisos
 * mesmo com o jogo fechado.
 */
public final class Avisos {

    /**
     * Channel id, used both when creating the channel and by the Android O+ builder in mostrar.
     */
    static final String CANAL = "fazenda";
    /**
     * The preferences file and key hold the last JSON list given to agendar, which limpar and
     * Ligou read back.
     */
    private static final String PREFS = "avisos";
    private static final String CHAVE = "lista";
    // base dos ids de notificação e de PendingIntent
    private static final int BASE = 4100;

    private Avisos() {}

    /**
     * Returns false on Android 13+ without POST_NOTIFICATIONS, when the user turned notifications
     * off, or on any exception; a missing NotificationManager counts as allowed.
     */
    static boolean permitido(Context ctx) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != android.content.pm.PackageManager.PERMISSION_GRANTED)
                return false;
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            return nm == null || nm.areNotificationsEnabled();
        } catch (Exception e) { return false; }
    }

    /** Substitui os alarmes pela lista nova (o jogo manda a lista cheia). */
    static void agendar(Context ctx, String json) {
        // This must run before the key is overwritten, because limpar finds the old alarm ids
        // through the saved list; notices already shown stay.
        limpar(ctx, false);
        try {
            // A null list becomes "[]", so agendar(null) only cancels everything. Invalid JSON
            // ends in the catch with the key already removed by limpar.
            JSONArray arr = new JSONArray(json == null ? "[]" : json);
            // The whole list is stored, past entries included, so Ligou can replay it; replayed
            // past entries are skipped below.
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(CHAVE, arr.toString()).apply();
            long agora = System.currentTimeMillis();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                long em = o.optLong("em", 0);
                // An entry with no "em" (0) or a time already passed is kept in storage but gets
                // no alarm. For example, em = agora - 1000 is skipped.
                if (em > agora)
                    alarme(ctx, o.optInt("id", i), em,
                            o.optString("t", "Fazenda do Vale"),
                            o.optString("x", ""));
            }
        } catch (Exception ignorado) {}
    }

    /** Cancela os alarmes agendados (e os avisos já mostrados, se pedido). */
    static void limpar(Context ctx, boolean tambemMostradas) {
        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray arr = new JSONArray(sp.getString(CHAVE, "[]"));
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            for (int i = 0; i < arr.length(); i++) {
                int id = arr.getJSONObject(i).optInt("id", i);
                // Rebuilds the same request code and target as alarme; PendingIntent matching
                // ignores extras, and FLAG_NO_CREATE returns null instead of creating one when
                // none exists.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, BASE + id,
                        new Intent(ctx, Toque.class),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pi != null && am != null) { am.cancel(pi); pi.cancel(); }
            }
        } catch (Exception ignorado) {}
        // The key is removed even if parsing failed.
        sp.edit().remove(CHAVE).apply();
        if (tambemMostradas) {
            try {
                NotificationManager nm = (NotificationManager)
                        ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification of the app, not only those posted by
                // mostrar.
                if (nm != null) nm.cancelAll();
            } catch (Exception ignorado) {}
        }
    }

    private static void alarme(Context ctx, int id, long em, String titulo, String texto) {
        Intent toque = new Intent(ctx, Toque.class)
                .putExtra("id", id).putExtra("t", titulo).putExtra("x", texto);
        // With the same request code, FLAG_UPDATE_CURRENT reuses the existing PendingIntent with
        // the new extras. Two entries sharing an id therefore leave one alarm, for the later
        // entry, since AlarmManager replaces an alarm set with the same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, BASE + id, toque,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // dispara mesmo com o aparelho em Doze
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, em, pi);
    }

    private static void canal(Context ctx, NotificationManager nm) {
        // The channel is created only when missing, so settings the user changed on an existing
        // channel are left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel c = new NotificationChannel(CANAL, "Avisos da fazenda",
                    NotificationManager.IMPORTANCE_DEFAULT);
            c.setDescription("Colheita pronta, ovos e leite, obra terminada e outros lembretes da sua fazenda");
            nm.createNotificationChannel(c);
        }
    }

    /** Mostra o aviso na barra; o id da notificação é BASE + id. */
    static void mostrar(Context ctx, int id, String titulo, String texto) {
        // Checked at display time, since the alarm may fire after the user revoked permission.
        if (!permitido(ctx)) return;
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        canal(ctx, nm);
        // A tap opens MainActivity with extra "aviso" = id. SINGLE_TOP hands the intent to a
        // running top instance instead of stacking a new one.
        PendingIntent abrir = PendingIntent.getActivity(ctx, BASE + id,
                new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("aviso", id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The icon is looked up by resource name; when it is absent (0), the app icon is used.
        int icone = ctx.getResources().getIdentifier("ic_aviso", "drawable", ctx.getPackageName());
        if (icone == 0) icone = ctx.getApplicationInfo().icon;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CANAL) : new Notification.Builder(ctx);
        b.setSmallIcon(icone).setContentTitle(titulo).setContentText(texto).setAutoCancel(true)
                .setContentIntent(abrir)
                .setStyle(new Notification.BigTextStyle().bigText(texto))
                .setColor(0xFF5C9A3A);
        // Before Android O there are no channels, so priority sets how the notice is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_DEFAULT);
        // Reusing BASE + id as the notification id makes a repeated id replace the earlier notice.
        try { nm.notify(BASE + id, b.build()); } catch (Exception ignorado) {}
    }

    /** Reagenda os alarmes guardados. */
    public static final class Ligou extends BroadcastReceiver {
        /**
         * agendar first cancels the alarms of the very list it is given, then recreates the future
         * ones.
         */
        @Override public void onReceive(Context ctx, Intent i) {
            String lista = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(CHAVE, "[]");
            agendar(ctx, lista);
        }
    }

    /** Dispara o aviso agendado. */
    public static final class Toque extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent i) {
            // A missing id extra becomes 0, that is notification id BASE.
            mostrar(ctx, i.getIntExtra("id", 0), i.getStringExtra("t"), i.getStringExtra("x"));
        }
    }
}

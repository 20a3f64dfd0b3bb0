package com.miritra.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miritra.core.Archive;
import com.miritra.core.ClockReading;
import com.miritra.core.Match;
import com.miritra.core.TeamColor;
import com.miritra.core.sync.HistoryState;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class MatchActivity extends Activity {
  private static final int BG = 0xff07111d, INK = 0xfff4f8fc, ICE = 0xff87d7ff;
  private Archive archive = Archive.empty();
  private HistoryState historyState;
  private HistoryRepository historyRepository;
  private boolean blocked;
  private Match current;
  private TextView clock;
  private AndroidClock matchClock;
  private PlayShop shop;
  private LinearLayout body;
  private boolean wear;
  private String screen = "match";
  private final BroadcastReceiver historyUpdates = new BroadcastReceiver() {
    @Override public void onReceive(Context context, Intent intent) {
      try {
        historyState = historyRepository.read();
        archive = historyState.local;
        if (screen.equals("history")) history();
        else if (screen.equals("sync")) historySync();
      } catch (Exception error) { blocked = true; render(); }
    }
  };

  @Override protected void onStart() {
    super.onStart();
    IntentFilter filter = new IntentFilter(HistoryTransport.CHANGED);
    if (Build.VERSION.SDK_INT >= 33) registerReceiver(historyUpdates, filter, RECEIVER_NOT_EXPORTED);
    else registerReceiver(historyUpdates, filter);
  }

  @Override protected void onStop() {
    unregisterReceiver(historyUpdates);
    super.onStop();
  }
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable tick = new Runnable() { @Override public void run() { updateClock(); handler.postDelayed(this, 1000L); } };

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    matchClock = new AndroidClock(this);
    wear = getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    historyRepository = new HistoryRepository(this);
    try { historyState = historyRepository.read(); archive = historyState.local; } catch (Exception error) { blocked = true; }
    shop = new PlayShop(this, () -> { if (screen.equals("cosmetics")) cosmetics(); else if (screen.equals("tips")) tips(); });
    render();
  }

  @Override protected void onResume() {
    super.onResume();
    handler.post(tick);
    if (!blocked) {
      try {
        historyState = historyRepository.read();
        archive = historyState.local;
        if (screen.equals("match")) render(); else if (screen.equals("history")) history();
      } catch (Exception error) { blocked = true; render(); }
      HistoryTransport.sync(this);
    }
    if (shop != null && (screen.equals("cosmetics") || screen.equals("tips"))) shop.refresh();
  }
  @Override protected void onPause() { handler.removeCallbacks(tick); super.onPause(); }
  @Override protected void onDestroy() { if (shop != null) shop.close(); super.onDestroy(); }
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(INK);
    view.setTextSize(size);
    if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setPadding(0, dp(wear ? 4 : 8), 0, dp(wear ? 4 : 8));
    body.addView(view);
    return view;
  }

  private Button button(String value, Runnable action) {
    Button button = new Button(this);
    button.setText(value);
    button.setTextColor(INK);
    button.setAllCaps(false);
    button.setMinHeight(dp(wear ? 48 : 52));
    body.addView(button, new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    button.setOnClickListener(view -> action.run());
    return button;
  }

  // Small rounded swatch showing a team's kit color next to its name.
  private GradientDrawable kitSwatch(TeamColor color) {
    GradientDrawable swatch = new GradientDrawable();
    swatch.setColor(color.argb);
    swatch.setCornerRadius(dp(4));
    swatch.setStroke(dp(1), INK);
    swatch.setBounds(0, 0, dp(wear ? 14 : 20), dp(wear ? 14 : 20));
    return swatch;
  }

  private void wearTeam(String name, TeamColor kit, boolean home) {
    TextView view = text(name, 16, true);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setPadding(0, 0, 0, 0);
    view.setCompoundDrawables(kitSwatch(kit), null, null, null);
    view.setCompoundDrawablePadding(dp(6));
    view.setContentDescription((home ? "Home: " : "Away: ") + name + ", " + kit.title + " kit");
  }

  private void teams(Match match) {
    if (wear) {
      wearTeam(match.home, match.homeColor, true);
      wearTeam(match.away, match.awayColor, false);
      return;
    }
    TextView view = text(match.home + "  vs  " + match.away, wear ? 16 : 24, true);
    view.setCompoundDrawables(kitSwatch(match.homeColor), null, kitSwatch(match.awayColor), null);
    view.setCompoundDrawablePadding(dp(6));
    view.setContentDescription("Home: " + match.home + ", " + match.homeColor.title
      + " kit. Away: " + match.away + ", " + match.awayColor.title + " kit.");
  }

  private void goalButton(boolean home) {
    TeamColor kit = home ? current.homeColor : current.awayColor;
    Button button = button(home ? "Home +1" : "Away +1", () -> record(Match.Kind.GOAL, home));
    button.setCompoundDrawables(kitSwatch(kit), null, null, null);
    button.setCompoundDrawablePadding(dp(6));
    button.setContentDescription("Record goal for " + (home ? "Home, " + current.home
      : "Away, " + current.away) + ", " + kit.title + " kit");
  }

  private void frame() {
    clock = null;
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(BG);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    int horizontal = dp(wear ? 30 : 24);
    body.setPadding(horizontal, dp(wear ? 32 : 16), horizontal, dp(wear ? 40 : 24));
    scroll.addView(body);
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      // Pad the scrolling content by the system window insets so actions stay reachable.
      body.setPadding(horizontal,
        Math.max(dp(wear ? 32 : 16), insets.getSystemWindowInsetTop()), horizontal,
        Math.max(dp(wear ? 40 : 24), insets.getSystemWindowInsetBottom()));
      return insets;
    });
    setContentView(scroll);
  }

  private void render() {
    screen = "match";
    frame();
    clock = null;
    if (!wear) {
      text("MIRITRA", 26, true).setTextColor(accent());
      text("Match center · Development", 12, false);
    }
    if (blocked) {
      text("Archive could not be read. Recording is blocked to preserve your data.", 18, true);
      button("Support", this::support);
      return;
    }
    current = archive.current();
    if (current == null) {
      text("Ready for kickoff", wear ? 22 : 32, true);
      if (!wear) text("Start a match here. Enable History sync in Settings to share finished reports with Wear OS.", 16, false);
      button("New match", this::setup);
    } else if (current.needsClockVerification(now())) {
      text("Check match clock", wear ? 22 : 28, true);
      button("Verify clock", this::verifyClock);
      text("Verify the current time against a backup timer before recording more events.", wear ? 14 : 16, false);
      teams(current);
      text(current.score(true) + "  —  " + current.score(false), wear ? 24 : 36, true);
      text((current.phase == Match.Phase.INTERVAL ? "Break · after half "
        : "Half ") + current.period, 16, false);
    } else {
      Match match = current;
      teams(match);
      if (!wear || match.phase == Match.Phase.READY) text("U" + match.age + " · "
        + match.minutes + " min halves · " + match.breakMinutes + " min break", wear ? 12 : 14, false);
      if (!wear || match.phase != Match.Phase.READY) {
        clock = text("", wear ? 32 : 64, true);
        clock.setTextColor(accent());
        clock.setBackground(new ThemeArtwork(shop.selected()));
        updateClock();
        text(match.score(true) + "  —  " + match.score(false), wear ? 28 : 48, true);
        text(match.phase == Match.Phase.PLAYING ? "Half " + match.period
          : (match.phase == Match.Phase.INTERVAL ? "Break · after half " + match.period : "Ready"), 16, false);
      }
      if (match.phase == Match.Phase.READY) button("Kick off", () -> save(match.start(now()), false));
      if (match.phase == Match.Phase.PLAYING) {
        goalButton(true); goalButton(false); button("Record a card", this::cards);
        if (!match.events.isEmpty()) button("Undo last event",
          () -> confirm("Undo last event?", () -> save(current.undo(now()), false)));
        button("End half", () -> confirm("End this half?", () -> save(current.endHalf(now()), false)));
      }
      if (match.phase == Match.Phase.INTERVAL && match.period < 2) button("Start second half", () -> save(current.start(now()), false));
      if (match.phase == Match.Phase.INTERVAL || match.phase == Match.Phase.PLAYING)
        button("Finish match", () -> confirm("Finish and save the match?", () -> save(current.finish(now()), false)));
      if (!wear) text("Elapsed timing survives app restarts and device clock changes. After a device reboot, verify it against a backup timer.", 12, false);
    }
    button("Settings", this::settings);
    button("Match history", this::history);
    button("About & privacy", this::about);
  }

  private ClockReading now() { return matchClock.now(); }

  private void updateClock() {
    if (clock == null || current == null) return;
    if (current.needsClockVerification(now())) {
      // Do not guess elapsed time using a local clock whose integrity is no longer known.
      clock.setText("Check clock");
      clock.setContentDescription("Match clock requires verification");
      return;
    }
    boolean interval = current.phase == Match.Phase.INTERVAL;
    ClockReading at = now();
    long value = interval ? current.breakRemaining(at) : current.elapsed(at);
    if (interval) value += 999L;                // whole seconds count remaining, then 00:00
    String text = String.format(Locale.US, "%02d:%02d", value / 60000L, (value / 1000L) % 60L);
    clock.setText(text);
    clock.setContentDescription((interval ? "Break remaining " : "Half elapsed ") + text);
  }

  private boolean write(Archive next) {
    try {
      historyState = historyRepository.save(archive, next);
      archive = historyState.local;
      // Sync history once no match is in progress.
      if (next.current() == null) HistoryTransport.sync(this);
      return true;
    }
    catch (Exception error) {
      try { historyState = historyRepository.read(); archive = historyState.local; }
      catch (Exception readError) { blocked = true; }
      render(); new AlertDialog.Builder(this).setTitle("Couldn’t save").setMessage(
        "The action was not recorded. Your saved match is kept. Reopen it and try again before recording more events.")
        .setPositiveButton("OK", null).show();
      return false;
    }
  }

  private void save(Match next, boolean goal) {
    try {
      if (write(archive.save(next))) { render();
        if (goal && clock != null) {
          String theme = shop.selected();
          String mark = theme.equals("stadium") ? "◎" : theme.equals("finalnight") ? "★" : theme.equals("club") ? "⬟"
            : theme.equals("international") ? "✦" : theme.equals("mint") ? "◇" : theme.equals("sunset") ? "☀" : "⚽";
          if (!wear) Toast.makeText(this, mark + " Goal saved",
            Toast.LENGTH_SHORT).show();
          clock.announceForAccessibility("Goal saved. " + next.home + " " + next.score(true)
            + ", " + next.away + " " + next.score(false));
          clock.performHapticFeedback(Build.VERSION.SDK_INT >= 30
            ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.LONG_PRESS);
          // Brief fade on the clock to confirm the goal.
          if (ValueAnimator.areAnimatorsEnabled()) { clock.setAlpha(0.4f);
            clock.animate().alpha(1f).setDuration(250).start(); }
        }
      } }
    catch (Exception error) { new AlertDialog.Builder(this).setMessage(error.getMessage())
      .setPositiveButton("OK", null).show(); }
  }

  private void record(Match.Kind kind, boolean home) {
    try {
      save(current.record(kind, home, now()), kind == Match.Kind.GOAL);
    } catch (Exception fullLog) {
      new AlertDialog.Builder(this).setMessage("Event limit reached. Finish and preserve this match.")
        .setPositiveButton("OK", null).show();
    }
  }

  private Match checkedClock(EditText minuteField, EditText secondField, boolean interval) {
    long minutes = Long.parseLong(minuteField.getText().toString());
    long seconds = Long.parseLong(secondField.getText().toString());
    if (minutes < 0 || minutes > 1440 || seconds < 0 || seconds > 59)
      throw new IllegalArgumentException("Enter valid minutes and seconds.");
    long value = (minutes * 60L + seconds) * 1000L;
    if (interval) {
      long limit = current.breakMinutes * 60_000L;
      // The entered break time remaining is converted into elapsed break time.
      if (value > limit) throw new IllegalArgumentException("Remaining time cannot exceed the configured break.");
      value = limit - value;
    }
    return current.verifyClock(now(), value);
  }

  private void verifyWearClock() {
    screen = "clockRecovery";
    frame();
    boolean interval = current.phase == Match.Phase.INTERVAL;
    text("Verify clock", 22, true);
    text(interval ? "Use your backup timer’s break time remaining."
      : "Use your backup timer’s elapsed time for this half.", 14, false);
    EditText minutes = field(body, interval ? "Break remaining minutes" : "Half elapsed minutes", "");
    minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
    EditText seconds = field(body, "Seconds (0–59)", "");
    seconds.setInputType(InputType.TYPE_CLASS_NUMBER);
    button("Use this time", () -> {
      try {
        Match verified = checkedClock(minutes, seconds, interval);
        if (write(archive.save(verified))) render();
      } catch (Exception error) {
        minutes.setError(error.getMessage() == null ? "Could not verify the clock."
          : error.getMessage());
      }
    });
    button("Cancel", this::render);
  }

  private void verifyClock() {
    if (current == null) return;
    if (wear) { verifyWearClock(); return; }
    boolean interval = current.phase == Match.Phase.INTERVAL;
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(20), 0, dp(20), 0);
    TextView instruction = new TextView(this);
    instruction.setText(interval
      ? "Enter the break time remaining from your backup timer. The next half starts only when you choose."
      : "Enter this half’s elapsed time from your backup timer. Existing events are kept.");
    layout.addView(instruction);
    EditText minutes = field(layout, interval ? "Break remaining minutes" : "Half elapsed minutes", "");
    minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
    EditText seconds = field(layout, "Seconds (0–59)", "");
    seconds.setInputType(InputType.TYPE_CLASS_NUMBER);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(layout);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Verify match clock").setView(scroll)
      .setNegativeButton("Cancel", null).setPositiveButton("Use this time", null).create();
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        Match verified = checkedClock(minutes, seconds, interval);
        if (write(archive.save(verified))) { dialog.dismiss(); render(); }
      } catch (Exception error) {
        minutes.setError(error.getMessage() == null ? "Could not verify the clock."
          : error.getMessage());
      }
    }));
    dialog.show();
  }

  private void confirm(String title, Runnable action) {
    new AlertDialog.Builder(this).setTitle(title).setNegativeButton("Cancel", null)
      .setPositiveButton("Confirm", (dialog, which) -> action.run()).show();
  }

  private void cards() {
    String[] labels = {"Home yellow", "Away yellow", "Home red", "Away red"};
    new AlertDialog.Builder(this).setTitle("Record card").setItems(labels, (dialog, which) ->
      record(which < 2 ? Match.Kind.YELLOW : Match.Kind.RED, which % 2 == 0)).show();
  }

  private EditText field(LinearLayout layout, String label, String value) {
    TextView prompt = new TextView(this); prompt.setText(label); layout.addView(prompt);
    EditText edit = new EditText(this); edit.setSingleLine(true); edit.setText(value);
    edit.setContentDescription(label); layout.addView(edit); return edit;
  }

  private Spinner choice(LinearLayout layout, String label, String[] values, int selected) {
    TextView prompt = new TextView(this); prompt.setText(label); layout.addView(prompt);
    Spinner spinner = new Spinner(this);
    spinner.setContentDescription(label);
    spinner.setAdapter(new ArrayAdapter<>(this,
      android.R.layout.simple_spinner_dropdown_item, values));
    spinner.setSelection(selected);
    layout.addView(spinner);
    return spinner;
  }

  private void setup() { setup("Home", "Away", false); }

  private void setup(String home, String away, boolean prefilled) {
    if (blocked || archive.current() != null) {
      render(); new AlertDialog.Builder(this).setMessage(
        "Finish your existing match before creating another. Your match has been kept.")
        .setPositiveButton("OK", null).show(); return;
    }
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(dp(20), 0, dp(20), 0);
    if (prefilled) {
      TextView guidance = new TextView(this);
      guidance.setText("From Assignr. Confirm teams, age group, half length and colors before creating. Kickoff stays manual; schedule changes do not edit this match.");
      layout.addView(guidance);
    }
    EditText homeField = field(layout, "Home team", home);
    EditText awayField = field(layout, "Away team", away);
    String[] colors = Arrays.stream(TeamColor.values()).map(color -> color.title).toArray(String[]::new);
    Spinner homeKit = choice(layout, "Home kit color · free", colors, TeamColor.BLUE.ordinal());
    Spinner awayKit = choice(layout, "Away kit color · free", colors, TeamColor.RED.ordinal());
    String[] ages = new String[11];
    for (int index = 0; index < ages.length; index++) ages[index] = "U" + (index + 9);
    Spinner age = choice(layout, "Age group", ages, 10);
    CheckBox na = new CheckBox(this); na.setText("North Atlantic");
    layout.addView(na);
    EditText minutes = field(layout, "Minutes per half", "45"); minutes.setInputType(InputType.TYPE_CLASS_NUMBER);
    String[] breaks = new String[13];
    for (int index = 0; index < breaks.length; index++) breaks[index] = index * 5 + " minutes";
    Spinner breakMinutes = choice(layout, "Break time", breaks, 1);
    Runnable defaults = () -> minutes.setText(
      String.valueOf(Match.defaultMinutes(age.getSelectedItemPosition() + 9, na.isChecked())));
    age.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        defaults.run();
      }
      @Override public void onNothingSelected(AdapterView<?> parent) { }
    });
    na.setOnCheckedChangeListener((button, checked) -> defaults.run());
    ScrollView scrollView = new ScrollView(this); scrollView.addView(layout);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Match setup").setView(scrollView)
      .setNegativeButton("Cancel", null).setPositiveButton("Create", null).create();
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        if (blocked || archive.current() != null) throw new IllegalStateException("An existing match must be finished first.");
        Match next = Match.create(homeField.getText().toString(), awayField.getText().toString(),
          age.getSelectedItemPosition() + 9, Integer.parseInt(minutes.getText().toString()),
          breakMinutes.getSelectedItemPosition() * 5, na.isChecked(),
          TeamColor.values()[homeKit.getSelectedItemPosition()],
          TeamColor.values()[awayKit.getSelectedItemPosition()], now());
        if (write(archive.save(next))) { dialog.dismiss(); render(); }
      } catch (Exception error) { minutes.setError("Use 1–120 minutes; team names must be 1–40 characters."); }
    }));
    dialog.show();
  }

  private void confirm(String title, String body, Runnable action) {
    new AlertDialog.Builder(this).setTitle(title).setMessage(body)
      .setNegativeButton("Cancel", null).setPositiveButton("Confirm", (dialog, which) -> action.run()).show();
  }

  private void history() {
    screen = "history";
    frame();
    text("Match history", 24, true);
    int shown = 0;
    for (Match finished : archive.matches) {
      if (finished.phase == Match.Phase.FINISHED) {
        shown++;
        text(wear ? "This Watch" : "This phone", 12, false);
        button(finished.home + " " + finished.score(true) + "–" + finished.score(false)
          + " " + finished.away, () -> report(finished));
      }
    }
    if (historyState != null) {
      for (Map.Entry<String, HistoryState.Peer> entry : new TreeMap<>(historyState.peers).entrySet()) {
        for (Match peerMatch : entry.getValue().history().matches) {
          shown++;
          text((entry.getValue().watch() ? "Watch" : "Phone") + " · " + entry.getKey().substring(0, 8), 12, false);
          button(peerMatch.home + " " + peerMatch.score(true) + "–" + peerMatch.score(false)
            + " " + peerMatch.away, () -> report(peerMatch));
        }
      }
    }
    if (shown == 0) text("No finished matches yet.", 16, false);
    if (shown > 0) button("Clear finished matches", () -> confirm("Clear finished matches?",
      "This also clears paired copies after History sync. It cannot be undone. Every current match is kept.", () -> {
      try {
        historyState = historyRepository.clearFinished();
        archive = historyState.local;
        history();
        HistoryTransport.sync(this);
      } catch (Exception error) {
        new AlertDialog.Builder(this).setMessage("Could not clear history. Your saved reports are kept.")
          .setPositiveButton("OK", null).show();
      }
    }));
    button("History sync", this::historySync);
    button("Back", this::render);
  }

  private void historySync() {
    screen = "sync";
    frame();
    text("History sync", 26, true);
    if (!wear) historySyncExplanation();
    try {
      historyState = historyRepository.read();
      archive = historyState.local;
      if (historyState.enabled) {
        text("History sharing is on", 18, true);
        if (wear) {
          button("Sync now", () -> HistoryTransport.sync(this));
          button("Turn off sharing", () -> confirm("Turn off history sharing?",
            "Previously queued or saved paired copies may remain available.", () -> setHistorySharing(false)));
        }
        text(historyState.outbound(wear).digest().equals(historyState.acknowledgedDigest)
          ? "Current finished history was saved by a paired device."
          : "Waiting for a paired device to save the current finished history.", 14, false);
        String status = HistoryTransport.status();
        if (!status.isEmpty()) text(status, 14, false);
        if (!wear) {
          button("Sync now", () -> { HistoryTransport.sync(this);
            Toast.makeText(this, "Checking paired history…",
              Toast.LENGTH_SHORT).show(); });
          button("Turn off history sharing", () -> confirm("Turn off history sharing?",
            "Previously queued or saved paired copies may remain available.", () -> setHistorySharing(false)));
        }
      } else {
        button("Enable history sharing", () -> confirm("Enable history sharing?",
          "Share finished reports and history deletions with paired Miritra devices. Active matches stay separate.",
          () -> setHistorySharing(true)));
      }
    } catch (Exception error) {
      text("Saved history could not be read. Sharing is blocked to preserve your data.", 16, true);
    }
    if (wear) historySyncExplanation();
    button("Back to Settings", this::settings);
  }

  private void historySyncExplanation() {
    text(wear
      ? "Finished reports only. Enable on both paired devices."
      : "Share finished reports with your paired Android phone or Wear OS watch. Enable this on both devices. Running matches stay on the device recording them.",
      wear ? 14 : 16, false);
    text(wear
      ? "Active clocks stay local. Clearing history also clears paired copies after sync. Queued or saved copies may remain while sharing is off."
      : "Clearing finished history also clears its paired copies after sync. Previously queued or saved copies may remain when sharing is off. Assignr schedules, purchases and settings are separate.",
      14, false);
  }

  private void setHistorySharing(boolean enabled) {
    try {
      historyState = historyRepository.enabled(enabled);
      archive = historyState.local;
      historySync();
      if (enabled) HistoryTransport.sync(this);
      else HistoryTransport.disable(this);
    } catch (Exception error) {
      Toast.makeText(this, "Could not save the sharing setting.",
        Toast.LENGTH_LONG).show();
    }
  }

  private void report(Match match) {
    StringBuilder text = new StringBuilder(match.home + " " + match.score(true) + " – "
      + match.score(false) + " " + match.away + "\nU" + match.age + " · " + match.minutes
      + " minute halves\nHome kit: " + match.homeColor.title + " · Away kit: "
      + match.awayColor.title + "\n");
    for (Match.Event event : match.events) {
      text.append("Half ").append(event.period()).append(" ").append(event.elapsed() / 60_000L)
        .append(" min · ").append(event.home() ? match.home : match.away).append(" · ")
        .append(event.kind()).append('\n');
    }
    new AlertDialog.Builder(this).setTitle("Match report").setMessage(text.toString())
      .setNegativeButton("Close", null).setPositiveButton("Share", (dialog, which) -> {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, text.toString());
        try { startActivity(Intent.createChooser(share, "Share report")); }
        catch (ActivityNotFoundException error) {
          Toast.makeText(this, "No sharing app available",
            Toast.LENGTH_SHORT).show();
        }
      }).show();
  }

  private void about() {
    new AlertDialog.Builder(this).setTitle("Miritra · Development").setMessage(
      "Local phone/Wear OS match recording. No account is needed for recording. No ads, analytics or fitness capture is included. "
      + "Optional History sync uses Google’s Wear Data Layer to exchange finished reports and deletion IDs with paired Miritra apps. It is off by default, requires enabling on both devices and never transfers active recording control. "
      + "On the phone, optional Assignr sign-in reads your profile and accepted games. Credentials are encrypted with Android Keystore; schedule titles, venues and times are stored locally for offline viewing, outside backups. "
      + "Miritra does not upload them to its developer or watches. Disconnect removes this phone’s connection/cache; revoke provider authorization in Assignr. "
      + "Optional purchases use Google Play Billing. Google handles payment; Miritra verifies purchase signatures and stores cosmetic ownership locally. No match or health data is sent with purchases. Tips unlock nothing. "
      + "Archives are excluded from system backups. Clearing history removes finished reports and retains deletion IDs; uninstalling removes app data. "
      + "Sharing sends report text to the app you choose. On Android phones, Weather watch is optional and off by default. Starting it shares a current approximate location with NOAA (api.weather.gov) about every five minutes for up to three hours. "
      + "Coordinates stay in memory, not in match reports. Local status, timestamps and alert text remain on this phone outside backups. An ongoing notification lets you stop; Android may delay or stop checks. "
      + "It supplies U.S. area alerts, not lightning strikes, distances or an all-clear. No WeatherKit calls are made. "
      + "On Android phones, the optional Garmin companion preview requires Allow and selecting a known watch through Garmin Connect. It uses the selected watch identifier and name to keep imported finished scores, cards, colors and match formats in separate local history, outside backups. "
      + "No GPS or workout data is imported. Disconnect keeps saved reports; clearing them retains deletion IDs and does not erase watch history. Real watch transfer is awaiting device testing, and public Garmin beta 3 cannot send reports. "
      + "Wear history transfer is a development feature awaiting paired-device acceptance.\n\n"
      + "Support: support@refapp.example\nIf you email support, we receive your email address and message to respond. Avoid sending health, location or player data.\n\nConfirm rules with your assignor. Device and field acceptance are pending.")
      .setPositiveButton("Close", null).setNeutralButton("Support", (dialog, which) -> support()).show();
  }

  // Accent color of the selected theme, or the default when no shop is available.
  private int accent() {
    if (shop == null) return ICE;
    String theme = shop.selected();
    return theme.equals("sunset") ? 0xffffb58c
      : theme.equals("mint") ? 0xff87f0c2
      : theme.equals("stadium") ? 0xfffada73
      : theme.equals("finalnight") ? 0xffd1dbff
      : theme.equals("international") ? 0xff7df0ab
      : theme.equals("club") ? 0xffff8791 : ICE;
  }

  private static final int ASSIGNMENT_IMPORT_REQUEST = 74;

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != ASSIGNMENT_IMPORT_REQUEST || result != RESULT_OK || data == null || wear) return;
    String home = data.getStringExtra("assignr.home");
    String away = data.getStringExtra("assignr.away");
    // Accept only non-blank team names of bounded length; the setup dialog still asks for confirmation.
    if (home == null || away == null || home.isBlank() || away.isBlank()
      || home.length() > 200 || away.length() > 200) return;
    try {
      historyState = historyRepository.read();
      archive = historyState.local;
    } catch (Exception error) {
      blocked = true;
      render();
      return;
    }
    setup(home, away, true);
  }

  private void settings() {
    screen = "settings";
    frame();
    text("Settings", 28, true);
    button("History sync", this::historySync);
    button("Cosmetic packs", () -> { cosmetics(); shop.refresh(); });
    button("Optional tip jar", () -> { tips(); shop.refresh(); });
    text("Every referee feature is free. No subscription.", 16, false);
    if (!wear) {
      button("Weather watch · U.S.", () -> startActivity(new Intent().setClassName(this,
        "com.miritra.phone.WeatherActivity")));
      button("Assigned games", () -> startActivityForResult(new Intent().setClassName(this,
        "com.miritra.phone.AssignmentsActivity"), ASSIGNMENT_IMPORT_REQUEST));
      button("Garmin companion · preview", () -> startActivity(new Intent().setClassName(this,
        "com.miritra.phone.GarminActivity")));
      button("Beta feedback", this::betaFeedback);
    }
    button("About & privacy", this::about);
    button("Back to match", this::render);
  }

  private void cosmetics() {
    screen = "cosmetics";
    frame();
    text("Cosmetic packs", 26, true);
    text("Four basic palettes are free. One-time packs add original scoreboard artwork and goal celebrations. All referee tools stay free.", 16, false);
    String[] glyphs = {"✳", "☀", "◇", "◎", "⬟", "★", "✦"};
    int[] swatches = {ICE, 0xffffb58c, 0xff87f0c2, 0xfffada73, 0xffff8791, 0xffd1dbff, 0xff7df0ab};
    for (int index = 0; index < PlayShop.THEMES.length; index++) {
      String theme = PlayShop.THEMES[index];
      text(PlayShop.NAMES[index] + (PlayShop.isPaid(theme) ? " · One-time pack" : " · Free"), 22, true);
      TextView preview = text("HOME  2 : 1  AWAY\n35:00   " + glyphs[index] + " GOAL\nPreview only", 20, true);
      preview.setTextColor(swatches[index]);
      preview.setBackground(new ThemeArtwork(theme));
      Button action;
      boolean available;
      if (shop.owns(theme)) {
        action = button(shop.selected().equals(theme) ? "Applied" : "Apply", () -> shop.apply(theme));
        available = !shop.busy && !shop.selected().equals(theme);
      } else {
        String pack = PlayShop.pack(theme);
        action = button("Buy pack · " + shop.price(pack), () -> shop.buy(pack));
        available = shop.ready(pack);
      }
      action.setEnabled(available);
    }
    text("Original artwork. No affiliation with any club or tournament.", 12, false);
    text(shop.status, 14, false);
    button("Restore cosmetic purchases", shop::restore).setEnabled(!shop.busy);
    button("Refresh store", shop::refresh).setEnabled(!shop.busy);
    text("Purchases apply to this Google Play account. Apple and Garmin purchases are separate. Phone/Watch appearance sync is not available yet.", 12, false);
    button("Back to Settings", this::settings);
  }

  private void tips() {
    screen = "tips";
    frame();
    text("Support Miritra", 26, true);
    text("Optional one-time tips. No features, benefits, or subscriptions. Google Play handles payment. Tips are not restorable.", 16, false);
    String[] names = {"Small thank-you", "Extra support", "Big thank-you"};
    for (int index = 0; index < PlayShop.TIPS.length; index++) {
      String id = PlayShop.tip(PlayShop.TIPS[index]);
      button(names[index] + " · " + shop.price(id), () -> shop.buy(id)).setEnabled(shop.ready(id));
    }
    text(shop.status, 14, false);
    button("Refresh store", shop::refresh).setEnabled(!shop.busy);
    button("Back to Settings", this::settings);
  }

  private void betaFeedback() {
    try { startActivity(new Intent(Intent.ACTION_VIEW,
      Uri.parse("https://refapp.example/beta?purpose=feedback"))); }
    catch (ActivityNotFoundException error) {
      Toast.makeText(this, "Visit refapp.example/beta or email support@refapp.example",
        Toast.LENGTH_LONG).show();
    }
  }

  private void support() {
    try { startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@refapp.example?subject=Miritra%20support"))); }
    catch (ActivityNotFoundException error) {
      Toast.makeText(this, "Email support@refapp.example",
        Toast.LENGTH_LONG).show();
    }
  }
}

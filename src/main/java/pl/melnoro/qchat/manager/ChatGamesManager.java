/*
 * Runs timed chat minigames. A repeating scheduler task starts a random math, copy or unscramble
 * game, stores its expected answer and broadcasts the prompt. checkAnswer is then fed chat
 * messages and rewards the first exact, case-insensitive match. currentGame and currentAnswer are
 * the shared state: a win clears them, and a new round started before anyone answers simply
 * replaces them. If modules.chat-games is off at construction, no task is scheduled.
 */
package pl.melnoro.qchat.manager;

import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

import pl.melnoro.qchat.QChatPlugin;

public class ChatGamesManager {

    private final QChatPlugin plugin;
    private BukkitTask gameTask;
    private GameType currentGame;
    private String currentAnswer;
    private long gameStartTime;

    public ChatGamesManager(QChatPlugin plugin) {
        this.plugin = plugin;
        startScheduler();
    }

    private void startScheduler() {
        if (!plugin.getConfigManager().getConfig().getBoolean("modules.chat-games"))
            return;

        long intervalSeconds = plugin.getConfigManager().getGamesConfig().getLong("interval", 300);
        // The config interval is in seconds and the scheduler counts ticks at 20 per second, so
        // the default 300 becomes 6000 ticks, used for both the first delay and the period.
        long intervalTicks = intervalSeconds * 20L;
        gameTask = Bukkit.getScheduler().runTaskTimer(plugin, this::startGame, intervalTicks,
                intervalTicks);
    }

    public void startGame() {
        // With too few players online this round is skipped entirely, and the timer fires again
        // after the next interval.
        if (Bukkit.getOnlinePlayers()
                .size() < plugin.getConfigManager().getGamesConfig().getInt("min-players", 5)) {
            return;
        }

        // Random game select
        GameType[] types = GameType.values();
        currentGame = types[new Random().nextInt(types.length)];

        switch (currentGame) {
            case MATH:
                startMathGame();
                break;
            case COPY:
                startCopyGame();
                break;
            case UNSCRAMBLE:
                startUnscrambleGame();
                break;
        }
        // The start time is taken after the prompt broadcast and feeds the seconds shown in
        // games.correct.
        gameStartTime = System.currentTimeMillis();
    }

    private void startMathGame() {
        int a = new Random().nextInt(50);
        int b = new Random().nextInt(50);
        String equation;
        // op picks the operator: 0 is addition, 1 is subtraction, and 2 is multiplication with
        // smaller operands from 0 to 11. Subtraction can go negative, so 3 - 10 gives the answer
        // -7 and the player must type the minus sign.
        int op = new Random().nextInt(3);
        if (op == 0) {
            equation = a + " + " + b;
            currentAnswer = String.valueOf(a + b);
        } else if (op == 1) {
            equation = a + " - " + b;
            currentAnswer = String.valueOf(a - b);
        } else {
            a = new Random().nextInt(12);
            b = new Random().nextInt(12);
            equation = a + " * " + b;
            currentAnswer = String.valueOf(a * b);
        }
        broadcast("games.math-start", "{equation}", equation);
    }

    private void startCopyGame() {
        List<String> words = plugin.getConfigManager().getGamesConfig().getStringList("games.copy.words");
        // An empty word list falls back to one default word, so nextInt never receives zero.
        if (words.isEmpty())
            words.add("Minecraft");
        currentAnswer = words.get(new Random().nextInt(words.size()));
        broadcast("games.copy-start", "{word}", currentAnswer);
    }

    private void startUnscrambleGame() {
        List<String> words = plugin.getConfigManager().getGamesConfig()
                .getStringList("games.unscramble.words");
        if (words.isEmpty())
            words.add("diamond");
        String word = words.get(new Random().nextInt(words.size()));
        currentAnswer = word;
        // Simple scramble
        char[] chars = word.toCharArray();
        // Each position is swapped with a random one, so the result can equal the original word;
        // the expected answer stays the unscrambled word.
        for (int i = 0; i < chars.length; i++) {
            int r = new Random().nextInt(chars.length);
            char temp = chars[i];
            chars[i] = chars[r];
            chars[r] = temp;
        }
        broadcast("games.scramble-start", "{word}", new String(chars));
    }

    public void checkAnswer(Player player, String message) {
        if (currentGame == null || currentAnswer == null)
            return;

        // The whole message must equal the answer, so extra words around it do not count.
        if (message.equalsIgnoreCase(currentAnswer)) {
            // Winner!
            long timeTaken = (System.currentTimeMillis() - gameStartTime) / 1000;
            String rewardCmd = plugin.getConfigManager().getGamesConfig().getString("rewards.command");
            if (rewardCmd != null && !rewardCmd.isEmpty()) {
                // The command runs as the console, with {player} replaced by the winner's name; a
                // missing or empty setting skips it.
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                        rewardCmd.replace("{player}", player.getName()));
            }
            String rewardMsg = plugin.getConfigManager().getGamesConfig().getString("rewards.message",
                    "<green>Correct!");
            plugin.getModernFormatter().sendMessage(player, rewardMsg);
            plugin.getMessageManager().sendAll("games.correct", "{player}", player.getName(), "{time}",
                    String.valueOf(timeTaken));

            // Clearing both fields stops any further message from winning until the next game
            // starts.
            currentGame = null;
            currentAnswer = null;
        }
    }

    private void broadcast(String key, String... placeholders) {
        plugin.getMessageManager().sendAll(key, placeholders);
    }

    public enum GameType {
        MATH, COPY, UNSCRAMBLE
    }
}

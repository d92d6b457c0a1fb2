/*
 * Checks chat messages against configurable regex rules, where whitelist patterns can exempt a
 * whole message. reload rebuilds both lists from config maps and strings, logging and skipping an
 * entry that fails to parse. check then tests the whitelist first and then the rules in list
 * order. It returns a FilterResult with the flag, the possibly censored text and the matching
 * rule. Only CENSOR changes the text; every other action leaves it to the caller to act on through
 * the returned rule.
 */
package pl.melnoro.qchat.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inteligentny system filtrowania wiadomości z regex
 */
public class SmartFilter {
    
    private List<FilterRule> rules = new ArrayList<>();
    private List<Pattern> whitelist = new ArrayList<>();
    
    /**
     * Przeładowuje reguły
     */
    public void reload(List<Map<?, ?>> ruleMaps, List<String> whitelistStrings) {
        // Both lists are cleared before parsing, so after a reload only the valid entries from the
        // new config remain.
        rules.clear();
        whitelist.clear();
        
        // Whitelist
        for (String s : whitelistStrings) {
            try {
                whitelist.add(Pattern.compile(s, Pattern.CASE_INSENSITIVE));
            } catch (Exception e) {
                System.err.println("[qChat] Invalid whitelist pattern: " + s);
            }
        }
        
        // Reguły
        for (Map<?, ?> map : ruleMaps) {
            try {
                Object patternObj = map.get("pattern");
                // A rule without a pattern key is skipped silently, without the error log.
                if (patternObj == null) continue;
                String patternStr = patternObj.toString();
                
                Object actionObj = map.get("action");
                // A missing action defaults to WARN; an unknown name makes valueOf throw, so the
                // rule is dropped and logged.
                String actionStr = actionObj != null ? actionObj.toString() : "WARN";
                
                Object punishObj = map.get("punishment");
                String punish = punishObj != null ? punishObj.toString() : null;

                FilterAction action = FilterAction.valueOf(actionStr.toUpperCase());
                Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
                
                rules.add(new FilterRule(pattern, action, punish));
            } catch (Exception e) {
                System.err.println("[qChat] Invalid filter rule: " + map);
            }
        }
    }
    
    /**
     * Sprawdza wiadomość
     */
    public FilterResult check(String message) {
        // Whitelist sprawdzamy najpierw
        for (Pattern p : whitelist) {
            // Uses find, not matches: a pattern that hits any part of the text exempts the whole
            // message from every rule.
            if (p.matcher(message).find()) {
                return new FilterResult(false, message, null);
            }
        }
        
        // Only the first matching rule counts; later rules are not checked even if they would also
        // match.
        for (FilterRule rule : rules) {
            Matcher matcher = rule.pattern.matcher(message);
            if (matcher.find()) {
                if (rule.action == FilterAction.CENSOR) {
                    String censored = message;
                    // The find above moved the matcher past the first hit; resetting lets the loop
                    // censor every occurrence from the start.
                    matcher.reset(); // Reset matchera
                    
                    // Zamiana na gwiazdki
                    StringBuffer sb = new StringBuffer();
                    while (matcher.find()) {
                        // quoteReplacement keeps any $ or backslash in the censored text from
                        // being read as a group reference.
                        matcher.appendReplacement(sb, Matcher.quoteReplacement(smartCensor(matcher.group())));
                    }
                    matcher.appendTail(sb);
                    
                    return new FilterResult(true, sb.toString(), rule);
                }
                
                // Non-CENSOR rules flag the message but return its original text unchanged.
                return new FilterResult(true, message, rule);
            }
        }
        
        return new FilterResult(false, message, null);
    }
    
    /**
     * Inteligentna cenzura (pierwsza i ostatnia litera)
     */
    private String smartCensor(String word) {
        // Matches of one or two characters are fully starred, and an empty match yields an empty
        // string.
        if (word.length() <= 2) return "*".repeat(word.length());
        
        char first = word.charAt(0);
        char last = word.charAt(word.length() - 1);
        int middle = word.length() - 2;
        
        // Keeps the ends: "badword" (length 7) becomes "b" plus 5 stars plus "d".
        return first + "*".repeat(middle) + last;
    }
    
    /**
     * Akcja filtrowania
     */
    public enum FilterAction {
        BLOCK,      // Blokuje wiadomość
        CENSOR,     // Cenzuruje dopasowanie gwiazdkami
        WARN,       // Wysyła ostrzeżenie
        KICK,       // Wyrzuca
        MUTE,       // Wycisza
        BAN         // Banuje
    }
    
    /**
     * Reguła filtrowania
     */
    public static class FilterRule {
        private final Pattern pattern;
        private final FilterAction action;
        private final String punishment;
        
        public FilterRule(Pattern pattern, FilterAction action, String punishment) {
            this.pattern = pattern;
            this.action = action;
            this.punishment = punishment;
        }
        
        public FilterAction getAction() {
            return action;
        }
        
        public String getPunishment() {
            return punishment;
        }
        
        public Pattern getPattern() {
            return pattern;
        }
    }
    
    /**
     * Wynik sprawdzenia
     */
    public static class FilterResult {
        private final boolean flagged;
        private final String message;
        private final FilterRule rule;
        
        public FilterResult(boolean flagged, String message, FilterRule rule) {
            this.flagged = flagged;
            this.message = message;
            this.rule = rule;
        }
        
        public boolean isFlagged() {
            return flagged;
        }
        
        public String getMessage() {
            return message;
        }
        
        public FilterRule getRule() {
            return rule;
        }
    }
}

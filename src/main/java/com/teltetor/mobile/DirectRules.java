/*
 * Turns free-form user input into a JSON array of unique, lower-case ASCII domain names, and turns
 * that JSON back into one domain per line for display. parse rejects the whole input at the first
 * invalid entry instead of skipping it.
 */
package com.teltetor.mobile;

import java.net.IDN;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;

final class DirectRules {
    static String parse(String text) throws Exception {
        LinkedHashSet<String> domains = new LinkedHashSet<>();
        // Splits on whitespace and on ASCII or full-width commas and semicolons; a leading
        // separator yields an empty first token, which is skipped.
        for (String raw : text.split("[\\s,;，；]+")) {
            if (raw.isEmpty()) continue;
            // STD3 rules throw IllegalArgumentException for characters other than letters, digits
            // and hyphens; non-ASCII names come back as punycode labels.
            String domain = IDN.toASCII(raw.trim().toLowerCase(Locale.ROOT),
                    IDN.USE_STD3_ASCII_RULES);
            // Requires a dot and rejects all-numeric forms such as IPv4 literals, plus anything
            // containing a scheme, port, slash or path.
            if (domain.length() > 253 || !domain.contains(".")
                    || !domain.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")
                    || domain.contains("..")
                    || domain.matches("[0-9.]+")) {
                throw new IllegalArgumentException("请输入域名，例如 example.com；不要填写网址或路径");
            }
            for (String label : domain.split("\\.")) {
                if (label.length() > 63 || label.startsWith("-")
                        || label.endsWith("-")) {
                    throw new IllegalArgumentException("域名格式不正确");
                }
            }
            domains.add(domain);
            // Repeats collapse in the set, so only the 101st distinct domain triggers the limit.
            if (domains.size() > 100) {
                throw new IllegalArgumentException("最多保存100个直连域名");
            }
        }
        return new JSONArray(domains).toString();
    }

    static String display(String json) {
        try {
            JSONArray values = new JSONArray(json);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < values.length(); i++) {
                if (i > 0) text.append('\n');
                text.append(values.getString(i));
            }
            return text.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}

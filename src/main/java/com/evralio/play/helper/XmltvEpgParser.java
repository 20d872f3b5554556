/*
 * Reads an XMLTV document and replaces every stored EPG programme with the programmes it contains,
 * all inside one Realm transaction. A pull parser walks the XML, and loose per-programme variables
 * collect the channel, start, stop, title and desc between a programme's start and end tags. At
 * each programme end tag the start and stop values become epoch milliseconds and local "HH:mm"
 * strings, and one EpgProgramRealm row is created. If anything fails during parsing, the
 * transaction is cancelled, so the earlier delete is rolled back with it.
 */
package com.evralio.play.helper;

import android.util.Log;
import android.util.Xml;

import com.evralio.play.models.EpgProgramRealm;

import io.realm.Realm;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parser XMLTV -> Realm (EpgProgramRealm)
 * - Faz DELETE total e insere tudo (nao apaga por canal)
 * - Guarda start/end em epoch + HH:mm
 * - Guarda title/desc como String normal
 */
public final class XmltvEpgParser {

    private static final String TAG = "XmltvEpgParser";

    /**
     * Only the static methods are used; no instance is ever created.
     */
    private XmltvEpgParser() {}

    /**
     * Aceita XMLTV tipico:
     * - 20260124000000 +0000  (com timezone)
     * - 20260124000000        (sem timezone)
     * Retorna epoch MS
     */
    private static final java.text.SimpleDateFormat[] XML_FORMATS =
            new java.text.SimpleDateFormat[]{
                    // 1) com timezone (ex: "+0000" / "-0300")
                    new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.US),
                    // 2) sem timezone (ex: "20260124000000") -> assume UTC
                    new java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)
            };

    /**
     * Returns 0 for null, blank or unparseable input, and 0 means "unknown time" everywhere else
     * in this class. The pattern with an offset is tried first. For example, "yyyyMMddHHmmss
     * -0300" uses that offset, while a bare 14-digit value skips to the second pattern and is read
     * as UTC.
     */
    private static long parseXmltvToEpochMs(String raw) {
        if (raw == null) return 0L;

        String s = raw.trim();
        if (s.isEmpty()) return 0L;

        // Tenta formatos (com timezone e sem timezone)
        for (java.text.SimpleDateFormat sdf : XML_FORMATS) {
            try {
                // se o formato tiver " Z" e a string nao tiver tz, ele falha
                boolean formatHasTz = sdf.toPattern().contains(" Z");
                // An offset is assumed when the text has a '+' anywhere, ends in a space, a minus
                // sign and four digits, or contains " -".
                boolean strHasTz = s.contains("+") || s.matches(".*\\s-\\d{4}$") || s.contains(" -");

                // Skipping here keeps a value with no offset from reaching the offset pattern, so
                // it goes straight to the UTC pattern.
                if (formatHasTz && !strHasTz) continue; // pula formato errado

                // UTC como fuso padrao (vale quando a string nao traz tz)
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                // An offset in the text takes precedence over the UTC default.
                // DateFormat.parse(String) may stop before the end of the text, so if the offset
                // pattern throws, the plain pattern can still read the leading 14 digits and drop
                // the rest.
                return sdf.parse(s).getTime();
            } catch (Exception ignored) {
                // tenta o proximo
            }
        }

        return 0L;
    }

    /**
     * Formata epoch -> HH:mm no fuso local do aparelho
     */
    private static String toHHmmLocal(long epochMs) {
        // Zero or negative epochs, including the parse-failure value, become an empty string
        // rather than a clock time.
        if (epochMs <= 0) return "";
        // Uses the device time zone, so a start of 000000 +0000 is shown as "21:00" on a device
        // set to UTC-3.
        java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault());
        out.setTimeZone(TimeZone.getDefault());
        return out.format(epochMs);
    }

    /**
     * Called with the parser on a title or desc START_TAG. If the next event is text, it is read
     * and nextTag() moves to the matching END_TAG. For an empty element the parser is already on
     * the END_TAG and "" is returned; either way the main loop's next() moves past the element.
     */
    private static String readText(XmlPullParser parser) throws Exception {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result == null ? "" : result.trim();
    }

    /**
     * Null or blank input returns before Realm is opened, so the stored guide is left as it is.
     */
    public static void parseAndSaveToRealm(String xml) {
        if (xml == null || xml.trim().isEmpty()) return;

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            // executeTransaction runs the lambda synchronously on the calling thread, so the
            // delete and all inserts commit together.
            realm.executeTransaction(transactionRealm -> {
                try {
                    // DELETE TOTAL
                    transactionRealm.delete(EpgProgramRealm.class);

                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, getName() returns tag names exactly as written, which
                    // the "programme", "title" and "desc" comparisons rely on.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(new StringReader(xml));

                    int event = parser.getEventType();

                    String channelId = null;
                    String startRaw = null;
                    String stopRaw = null;

                    String title = "";
                    String desc = "";

                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            String name = parser.getName();

                            // Attributes that are absent come back as null. A null start or stop
                            // later becomes epoch 0.
                            if ("programme".equals(name)) {
                                channelId = parser.getAttributeValue(null, "channel");
                                startRaw = parser.getAttributeValue(null, "start");
                                stopRaw  = parser.getAttributeValue(null, "stop");

                                // reset por item
                                title = "";
                                desc = "";

                            } else if ("title".equals(name)) {
                                // If a programme has several title tags, each one overwrites the
                                // last, so the final one is saved; the same holds for desc.
                                title = readText(parser);

                            } else if ("desc".equals(name)) {
                                desc = readText(parser);
                            }

                        } else if (event == XmlPullParser.END_TAG) {
                            String name = parser.getName();
                            if ("programme".equals(name)) {

                                // Controle minimo de validade
                                if (channelId == null || channelId.trim().isEmpty()) {
                                    channelId = null;
                                    startRaw = null;
                                    stopRaw = null;
                                    title = "";
                                    desc = "";
                                    // continue skips the parser.next() at the bottom of the loop,
                                    // so the parser must be advanced here or the same END_TAG
                                    // would repeat forever.
                                    event = parser.next();
                                    continue;
                                }

                                long stMs = parseXmltvToEpochMs(startRaw);
                                long enMs = parseXmltvToEpochMs(stopRaw);

                                // Compatibilidade HH:mm
                                String stStr = toHHmmLocal(stMs);
                                String enStr = toHHmmLocal(enMs);

                                // Cria objeto no Realm com PK UUID
                                EpgProgramRealm program = transactionRealm.createObject(
                                        EpgProgramRealm.class,
                                        UUID.randomUUID().toString()
                                );

                                // The row was just created with a random UUID as its primary key,
                                // so two programmes with the same channel and times are stored as
                                // separate rows.
                                program.setChannelId(channelId);
                                program.setTitle(title != null ? title : "");
                                program.setDesc(desc != null ? desc : "");

                                program.setStartEpoch(stMs);
                                program.setEndEpoch(enMs);

                                program.setStartStr(stStr);
                                program.setEndStr(enStr);

                                // reset final do item
                                channelId = null;
                                // Clearing here, as well as at the next programme start tag, keeps
                                // one programme's values from being saved under another.
                                startRaw = null;
                                stopRaw = null;
                                title = "";
                                desc = "";
                            }
                        }

                        event = parser.next();
                    }

                } catch (Exception e) {
                    // Rethrowing makes Realm cancel the transaction and throw again to the caller
                    // of executeTransaction.
                    Log.e(TAG, "Erro durante parsing XMLTV para Realm", e);
                    // Thrown on so the transaction is cancelled and the stored guide stays.
                    throw new RuntimeException(e);
                }
            });

        } catch (Exception e) {
            // Also catches the parse failure rethrown by executeTransaction, so no exception ever
            // leaves parseAndSaveToRealm.
            Log.e(TAG, "Erro ao abrir instância do Realm", e);
        } finally {
            // Closed in finally, so the instance is released whether the transaction commits or
            // fails.
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }
}

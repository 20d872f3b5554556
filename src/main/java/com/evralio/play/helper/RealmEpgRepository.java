package com.evralio.play.helper;

import com.evralio.play.models.EpgProgramRealm;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

/**
 * Every query compares against System.currentTimeMillis(), so startEpoch and endEpoch must be
 * stored in epoch milliseconds.
 */
public class RealmEpgRepository {

    /**
     * Busca o programa que está passando AGORA no canal.
     * @param realm A instância do Realm (importante: quem chama deve gerenciar o ciclo de vida do Realm).
     * @param epgChannelId O ID do EPG (tvg-id).
     * @return EpgProgramRealm ou null.
     */
    public static EpgProgramRealm getCurrentProgram(Realm realm, String epgChannelId) {
        // A null or closed Realm returns null instead of throwing.
        if (realm == null || realm.isClosed()) return null;
        
        long now = System.currentTimeMillis();

        // The start is inclusive and the end exclusive, so at a boundary instant the next program
        // counts as current. Results are unsorted, so if programs overlap, any of them may be
        // returned.
        return realm.where(EpgProgramRealm.class)
                .equalTo("channelId", epgChannelId)
                .lessThanOrEqualTo("startEpoch", now)
                .greaterThan("endEpoch", now)
                .findFirst();
    }

    /**
     * Busca a lista de PRÓXIMOS programas para o guia (a partir de agora).
     * @param realm A instância do Realm.
     * @param epgChannelId O ID do EPG.
     * @return RealmResults<EpgProgramRealm> (Live Object).
     */
    public static RealmResults<EpgProgramRealm> getUpcomingPrograms(Realm realm, String epgChannelId) {
        if (realm == null || realm.isClosed()) return null;

        long now = System.currentTimeMillis();

        // Only the end is checked, so the program airing now is included. Returns at most 30 rows.
        return realm.where(EpgProgramRealm.class)
                .equalTo("channelId", epgChannelId)
                .greaterThan("endEpoch", now) // Só o que ainda não acabou
                .sort("startEpoch", Sort.ASCENDING) // Do mais antigo para o mais futuro
                .limit(30) // Limita a 30 items
                .findAll();
    }

    /**
     * Busca o PRÓXIMO programa do canal.
     * @param realm A instância do Realm.
     * @param epgChannelId O ID do EPG.
     * @return EpgProgramRealm ou null.
     */
    public static EpgProgramRealm getNextProgram(Realm realm, String epgChannelId) {
        if (realm == null || realm.isClosed()) return null;

        long now = System.currentTimeMillis();

        return realm.where(EpgProgramRealm.class)
                .equalTo("channelId", epgChannelId)
                .greaterThan("startEpoch", now) // Começa depois de agora
                .sort("startEpoch", Sort.ASCENDING) // Ordena para achar o mais próximo
                .findFirst(); // Pega o primeiro
    }

    /**
     * Limpa programas expirados (terminados há mais de 1 dia).
     */
    public static void clearOldPrograms() {
        // Opens and closes its own default instance, so no caller Realm is needed. The delete runs
        // in one transaction.
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                // 24*60*60*1000 = 86,400,000 ms, which fits in an int. Programs that ended before
                // this cutoff are deleted.
                long yesterday = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                r.where(EpgProgramRealm.class)
                        .lessThan("endEpoch", yesterday)
                        .findAll()
                        .deleteAllFromRealm();
            });
        }
    }
}

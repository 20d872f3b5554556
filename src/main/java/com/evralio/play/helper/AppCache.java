/*
 * Process-wide in-memory store of movie and series lists, reached through a lazily created
 * singleton. processarECachearDados empties every list, fills the series and movie lists from the
 * given data and logs all five counts; the explore, anime and kids lists are only emptied by it.
 * The getters return the live lists themselves, so callers see later refreshes and clearAll, and
 * anything a caller adds or removes changes the cache. Only getInstance is synchronized.
 */
package com.evralio.play.helper;

import android.util.Log;

import com.evralio.play.models.SeriesStream;
import com.evralio.play.models.VodStream;

import java.util.ArrayList;
import java.util.List;

public class AppCache {
    
    private static final String TAG = "AppCache";

    // Singleton pattern para acesso fácil
    private static AppCache instance;

    /**
     * synchronized makes concurrent first calls create exactly one instance.
     */
    public static synchronized AppCache getInstance() {
        if (instance == null) {
            instance = new AppCache();
        }
        return instance;
    }

    private AppCache() {
        // Inicializa as listas vazias
        vodFilmesList = new ArrayList<>();
        vodExploreList = new ArrayList<>();
        vodAnimesList = new ArrayList<>();
        vodKidsList = new ArrayList<>();
        seriesList = new ArrayList<>();
    }

    // --- VARIÁVEIS DE CACHE ---
    private List<VodStream> vodFilmesList;
    private List<VodStream> vodExploreList;
    private List<VodStream> vodAnimesList;
    private List<VodStream> vodKidsList;
    private List<SeriesStream> seriesList;

    /**
     * Limpa o cache e o popula com os filmes e séries recebidos.
     */
    public void processarECachearDados(List<VodStream> todosOsFilmes, List<SeriesStream> todasAsSeries) {
        // The lists are cleared first, so calling this twice with the same data leaves one copy of
        // each item, not two.
        Log.d(TAG, "Iniciando processamento em background...");
        long startTime = System.currentTimeMillis();

        // 1. Limpa caches anteriores
        clearAll();

        // 2. Adiciona Séries
        if (todasAsSeries != null) {
            // Series are copied as given, null entries included, while movies below are filtered;
            // a null argument leaves that category empty.
            seriesList.addAll(todasAsSeries);
        }

        // 3. Adiciona os filmes não nulos
        if (todosOsFilmes != null) {
            for (int i = 0; i < todosOsFilmes.size(); i++) {
                VodStream vodRaw = todosOsFilmes.get(i);
                // Null movie entries are skipped, so a list of [a, null, b] caches two movies.
                if (vodRaw != null) {
                    vodFilmesList.add(vodRaw);
                }
            }
        }

        long endTime = System.currentTimeMillis();
        Log.d(TAG, "Processamento concluído em " + (endTime - startTime) + "ms");
        Log.d(TAG, "Filmes: " + vodFilmesList.size());
        Log.d(TAG, "Animes: " + vodAnimesList.size());
        Log.d(TAG, "Kids: " + vodKidsList.size());
        Log.d(TAG, "Explore: " + vodExploreList.size());
        Log.d(TAG, "Series: " + seriesList.size());
    }

    // --- MÉTODOS DE ACESSO (GETTERS) ---

    public List<VodStream> getVodFilmes() { return vodFilmesList; }
    public List<VodStream> getVodExplore() { return vodExploreList; }
    public List<VodStream> getVodAnimes() { return vodAnimesList; }
    public List<VodStream> getVodKids() { return vodKidsList; }
    public List<SeriesStream> getSeries() { return seriesList; }

    // Limpa tudo
    public void clearAll() {
        // The list objects are emptied in place rather than replaced, so references taken earlier
        // through the getters see the empty lists.
        vodFilmesList.clear();
        vodExploreList.clear();
        vodAnimesList.clear();
        vodKidsList.clear();
        seriesList.clear();
    }
}

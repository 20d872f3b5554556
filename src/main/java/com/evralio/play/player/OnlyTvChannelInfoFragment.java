/*
 * Shows a live channel's name, category and logo, the current and next programme titles, and a
 * seek bar for how far the current programme has run. Views are looked up in onViewCreated and set
 * to null in onDestroyView. While they are null, bindChannel, bindEpg and updateProgress change
 * nothing on screen, though bindEpg still stores the programme times. bindEpg keeps the start and
 * end times in fields that updateProgress reads. onResume calls updateProgress again, so the bar
 * catches up with time that passed while the fragment was not resumed.
 */
package com.evralio.play.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evralio.play.R;
import com.squareup.picasso.Picasso;

public class OnlyTvChannelInfoFragment extends Fragment {

    private ImageView imageView12;
    private TextView textView75;
    private TextView textView65;
    private TextView textView66;
    private TextView textView68;
    private TextView textView69;
    private SeekBar seekBarMovies;

    /**
     * Compared against System.currentTimeMillis in updateProgress, so these must be epoch
     * milliseconds. A start of 0 means no programme is known, and the bar stays empty.
     */
    private long programStart = 0L;
    private long programEnd   = 0L;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_only_tv_channel_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView12 = view.findViewById(R.id.imageView12);

        // Topo: nome do canal (grande)
        textView75 = view.findViewById(R.id.textView75);

        // Coluna direita: nome canal + categoria + agora/depois + seekbar
        textView65 = view.findViewById(R.id.textView65); // nome canal
        textView66 = view.findViewById(R.id.textView66); // categoria
        textView68 = view.findViewById(R.id.textView68); // programa atual
        textView69 = view.findViewById(R.id.textView69); // próximo programa

        seekBarMovies = view.findViewById(R.id.seekBar_movies);
        if (seekBarMovies != null) {
            // The 1000 maximum must match the 1000f scale in updateProgress. Changing one without
            // the other would make the bar stop short or overflow.
            seekBarMovies.setMax(1000);
            seekBarMovies.setProgress(0);
        }
    }

    /**
     * Preenche nome do canal, categoria e logo.
     */
    public void bindChannel(String channelName, String channelNumber, String category, String iconUrl) {
        // Nome do canal grande no topo
        if (textView75 != null) {
            // A null or empty name clears the text, so a previous channel's name never lingers.
            textView75.setText(!TextUtils.isEmpty(channelName) ? channelName : "");
        }
        // Nome do canal na direita
        if (textView65 != null) {
            textView65.setText(!TextUtils.isEmpty(channelName) ? channelName : "");
        }
        // Categoria
        if (textView66 != null) {
            textView66.setText(!TextUtils.isEmpty(category) ? category : "");
        }

        // Logo
        if (imageView12 != null) {
            if (!TextUtils.isEmpty(iconUrl)) {
                // error() swaps in the default logo when the download or decode fails. fit() waits
                // until the view has been measured before resizing.
                Picasso.get()
                        .load(iconUrl)
                        .fit()
                        .centerInside()
                        .error(R.drawable.default_channel_svg)
                        .into(imageView12);
            } else {
                // Without a URL, the default logo replaces whatever the previous channel showed.
                imageView12.setImageResource(R.drawable.default_channel_svg);
            }
        }
    }

    /**
     * Preenche programa atual/próximo e carrega intervalo da barra.
     */
    public void bindEpg(String currentTitle, long startTime, long endTime, String nextTitle) {
        // AGORA
        if (textView68 != null) {
            // Missing titles show "-" instead of a blank line.
            textView68.setText(!TextUtils.isEmpty(currentTitle) ? currentTitle : "-");
        }
        // PRÓXIMO
        if (textView69 != null) {
            textView69.setText(!TextUtils.isEmpty(nextTitle) ? nextTitle : "-");
        }

        programStart = startTime;
        programEnd   = endTime;
        // The bar is recomputed at once, so a new programme never shows the old position.
        updateProgress();
    }

    /**
     * Atualiza a SeekBar (0..1000) com base no tempo atual.
     */
    public void updateProgress() {
        if (seekBarMovies == null) return;

        // A non-positive start, or an end not after the start, gives an empty bar. This also keeps
        // total positive, so the division below never divides by zero.
        if (programStart <= 0 || programEnd <= programStart) {
            seekBarMovies.setProgress(0);
            return;
        }

        long now = System.currentTimeMillis();
        long total = programEnd - programStart;
        long elapsed = now - programStart;

        // Example: a one-hour programme (total 3,600,000 ms) 15 minutes in gives elapsed 900,000,
        // ratio 0.25 and progress 250. Before the start the ratio is negative and clamps to 0;
        // after the end it clamps to 1, giving 1000.
        float ratio = (float) elapsed / (float) total;
        ratio = Math.max(0f, Math.min(1f, ratio));

        int progress = (int) (1000f * ratio);
        seekBarMovies.setProgress(progress);
    }

    /**
     * The bar does not advance by itself. It moves only when updateProgress runs, here on resume
     * or whenever it is called directly.
     */
    @Override
    public void onResume() {
        super.onResume();
        // primeira atualização ao voltar para o fragment
        updateProgress();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the views stops the fragment from holding a destroyed hierarchy, and the null
        // checks in the bind methods rely on it. The programme times are kept across view
        // re-creation.
        imageView12   = null;
        textView75    = null;
        textView65    = null;
        textView66    = null;
        textView68    = null;
        textView69    = null;
        seekBarMovies = null;
    }
}

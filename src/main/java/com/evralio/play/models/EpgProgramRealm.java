package com.evralio.play.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.UUID;

/**
 * Representa um programa (evento) da EPG.
 */
public class EpgProgramRealm extends RealmObject {
    @PrimaryKey
    private String id;           // UUID para chave primária estável

    @Index
    private String channelId;    // ID do canal de TV ao qual pertence

    private String title;        // Título do programa
    private String desc;         // Descrição
    private String startStr;     // Data/hora inicial em String
    private String endStr;       // Data/hora final em String

    private long startEpoch;     // Início (epoch)
    @Index
    private long endEpoch;       // Fim (epoch)

    // Construtor que gera um ID único (UUID)
    public EpgProgramRealm() {
        this.id = UUID.randomUUID().toString();
    }

    public String getId() { return id; }
    public String getChannelId() { return channelId; }
    public void setChannelId(String channelId) { this.channelId = channelId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }

    public long getStartEpoch() { return startEpoch; }
    public void setStartEpoch(long startEpoch) { this.startEpoch = startEpoch; }

    public long getEndEpoch() { return endEpoch; }
    public void setEndEpoch(long endEpoch) { this.endEpoch = endEpoch; }

    public String getStartStr() {
        return startStr;
    }

    public void setStartStr(String startStr) {
        this.startStr = startStr;
    }

    public String getEndStr() {
        return endStr;
    }

    public void setEndStr(String endStr) {
        this.endStr = endStr;
    }
}

package com.mivorio.dev27966.app215859;

final class Audio21027$17 implements DialogCallback {
    final Audio21027 audio;
    final AudioItem item;

    Audio21027$17(Audio21027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Prefills the edit fields from looked-up info. A null trackInfo clears the three info fields
     * instead of leaving old values. Dialog 3 is removed before dialog 2 is shown, with
     * editInfoPending already set.
     */
    @Override
    public final void onTrackInfoReady(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio21027.access$5300(audio);
        audio.editTitle = item.title;
        if (trackInfo != null) {
            audio.editPrimaryInfo = trackInfo.primaryInfo;
            audio.editSecondaryInfo = trackInfo.secondaryInfo;
            audio.editExtraInfo = trackInfo.extraInfo;
        } else {
            audio.editPrimaryInfo = "";
            audio.editSecondaryInfo = "";
            audio.editExtraInfo = "";
        }
        audio.editComment = "";
        audio.editDescription = item.description;
        Audio21027.access$5100(audio);
        audio.editInfoPending = true;
        Audio21027.access$5500(audio);
        audio.showDialog(2);
    }
}

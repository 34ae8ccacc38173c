package com.mivorio.dev27966.app215859;

/**
 * Fallback when no info is available: same prefill as the lookup listener, but every info field is
 * empty.
 */
final class Audio21027$18 implements Runnable {
    final Audio21027 audio;
    final AudioItem item;

    Audio21027$18(Audio21027 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio21027.access$5300(audio);
        Audio21027.access$5500(audio);
        audio.editTitle = item.title;
        audio.editPrimaryInfo = "";
        audio.editSecondaryInfo = "";
        audio.editExtraInfo = "";
        audio.editComment = "";
        audio.editDescription = item.description;
        Audio21027.access$5100(audio);
        audio.editInfoPending = true;
        audio.showDialog(2);
    }
}

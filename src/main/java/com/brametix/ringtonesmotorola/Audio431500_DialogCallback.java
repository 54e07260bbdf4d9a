/*
 * Bridges a ShoutcastMetadataFetcher result back to its Audio431500 screen: metadata goes to
 * Audio431500.applyChoice with the stored item, and an error's string is kept in metadataMessage.
 */
package com.brametix.ringtonesmotorola;

final class Audio431500_DialogCallback implements ShoutcastMetadataFetcher.DialogCallback
{
final Audio431500 audio;
final AudioItem item;

     Audio431500_DialogCallback(Audio431500 audio, final AudioItem item)
     {
          super();

          this.audio = audio;
          this.item = item;
          return;
     }

     @Override
     public final void onMetadata(final ShoutcastMetadata userData)
     {
          Audio431500.applyChoice(this.audio, this.item, userData);
          return;
     }

     @Override
     public final void onError(final String item, final int errorType)
     {
          // Only codes -3 and -1 store the string; any other code returns and leaves
          // metadataMessage as it was.
          if ((errorType != -3) && (errorType != -1)) {
               return;
          }
          this.audio.metadataMessage = item;
          return;
     }
}

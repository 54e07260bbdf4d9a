package com.brametix.ringtonesmotorola;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService que carga, expande y guarda listas de reproduccion.
 *
 */
public class Audio431519_PlaylistManager extends IntentService {

    /**
     *   Estado actual del servicio
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * LocalBroadcast manager
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist compartida
     */
    private static Playlist sharedPlaylist;

    /**
     * Prefijo de las acciones
     */
    private static final String ACTION_PREFIX =
            "com.brametix.ringtonesmotorola.Audio431519.PlaylistManager.";

    /**
     * Cargar Action, para ser enviada al IntentService Commands
     */
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    /**
     *  Expandir Action, para ser enviada al IntentService Commands
     */
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    /**
     * Guardar Action, para ser enviada al IntentService Commands
     */
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Cancela Action, para ser enviada al IntentService Commands
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Envia Broadcasts cuando una lista es cargada
     */
    private static final String ACTION_BROADCAST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Envia Broadcasts cuando una lista NO es cargada
     */
    private static final String ACTION_BROADCAST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Envia Broadcasts cuando una lista es expandida
     */
    private static final String ACTION_BROADCAST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Envia Broadcasts cuando una lista es salvada
     */
    private static final String ACTION_BROADCAST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Envia Broadcasts cuando ocurre un error
     */
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    /**
     *   Filename Extra, compartido por el intent y los broadcast intents.
     */
    private static final String EXTRA_FILENAME =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILENAME";

    /**
     *   Maximo tiempo en milisegundos desde la ultima fecha de modificacion del archivo
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Estado extra, compartido por el intent y los broadcast intents
     */
    private static final String EXTRA_STATUS =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.STATUS";

    /**
     * Playlist ID Extra
     */
    private static final String EXTRA_PLAYLIST_ID =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Files ResourceID Extra
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.FILES_RES_ID";

    /**
     *   Titles ResourceID EXtra
     */
    private static final String EXTRA_TITLES_RES_ID =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Descriptions ResourceID Extra
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     *  Track Types Resource ID Extra
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     *   Save After Expanding Extra
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.brametix.ringtonesmotorola.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferencia de Estado Key
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFERENCES_FILE_NAME =
            "com.brametix.ringtonesmotorola.Audio431519.PlaylistManager";

    /**
     *    Crea un intent para cargar una lista en el service
     * @param context contexto
     * @param filename nombre del archivo
     * @return intent de carga
     */

    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( ACTION_LOAD, null, context,
                Audio431519_PlaylistManager.class );

        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 turns off the freshness check in loadPlaylist, because only positive
        // values are compared. The one-day default in onHandleIntent applies only when this extra
        // is missing entirely.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

        return intent;
    } // CreateLoadIntent

    /**
     *     Lee el estado guardado en las preferencias
     * @param context contexto
     * @return estado guardado, o UNKNOWN si no hay ninguno
     */
    static PlaylistStatus readStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status is kept in preferences so other components can query it through these static
        // checks without needing a service instance.
        SharedPreferences pref = context.getSharedPreferences(
                PREFERENCES_FILE_NAME, Context.MODE_PRIVATE );

        if (pref != null && pref.contains( STATUS_KEY )) {
            // valueOf throws IllegalArgumentException if the stored text does not match a
            // PlaylistStatus constant. Every value written by setStatus comes from name(), so it
            // matches.
            status = PlaylistStatus.valueOf( pref.getString( STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name() ));
        }

        return status;
    } // readStatus

    /*
     * Getters/Setters
     */

    /** Obtiene el prefijo de la accion */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /** Establece una playlist para compartir en toda la aplicacion. */
    static void setCurrentPlaylist( Playlist playlist ) {
        sharedPlaylist = playlist;
    } // setCurrentPlaylist

    /** Obtiene el playlist compartido*/
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    /*
     * Handy status checks
     */

    /** Es una Playlist esta expandiendose? */
    static boolean isExpanding( ContextWrapper context ) {
        return readStatus( context ) == PlaylistStatus.EXPANDING;
    }

    /** There is a playlist loading or expanding */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );

        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    } // isLoadingOrExpanding

    /** Hay una Playlist guardandose o Expandiendose */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = readStatus( context );

        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    } // isSavingOrExpanding

    /**********************************************************************
     *
     * PRIVATE METHODS
     *
     **********************************************************************/

    public Audio431519_PlaylistManager() {
        // The name passed to the superclass is used for the worker thread. Intents are handled one
        // at a time on that thread in arrival order, except cancel commands.
        super( "Audio431519_PlaylistManager" );
    } // Audio431519_PlaylistManager

    /**
     *     Crea y carga Lista
     * @param filename nombre del archivo donde se encuentra
     * @param maxAgeMillisecs edad maxima permitida del archivo en milisegundos
     * @return Playlist
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
        Playlist playlist = null;
        PlaylistStatus status = null;
        Playlist.PlaylistLoader loader;

        loader = this.loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            long currMillisecs = System.currentTimeMillis();
            long playlistAge;

            loader.load( this, filename );
            // A cancelled load returns without setting a status. The caller sees the cancelled
            // loader and records CANCELLED_LOADING itself. A failed one sets ERROR_LOADING.
            if (loader.isCancelled() ||
                    loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
                return null;
            }

            // Look at the date to determine if it is still fresh.
            playlistAge = (currMillisecs - loader.timestamp);

            // The check only runs for a positive max age. A negative age, meaning the file date is
            // later than now, also counts as stale. For example, with a max age of 86400000, a
            // file modified 90000000 ms ago is STALE and no playlist is returned.
            if (maxAgeMillisecs > 0 &&
                    (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                // Too old.
                setStatus( PlaylistStatus.STALE );

                return null;
            }

            playlist = loader.toPlaylist( this );
            // FRESH is stored before AudioService is notified, so anything that reads the status
            // from that callback sees the load as complete.
            setStatus( PlaylistStatus.FRESH );

            AudioService.onPlaylistLoaded( playlist );

            return playlist;
        } catch (FileNotFoundException fnfe) {
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }

        // Only the exception paths reach this point, so status is never null here.
        setStatus( status );

        return playlist;
    } // loadPlaylist

    /**
     * Guarda la lista en el archivo correspondiente
     * @param playlist Lista con la que se trabaja
     * @param filename Nombre del archivo
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        boolean success = false;

        // A null playlist or a null or empty filename skips the save, which leaves success false.
        // The error path below is then taken.
        if (playlist != null && filename != null && !"".equals( filename )) {
            setStatus( PlaylistStatus.SAVING );

            this.loader = new Playlist.PlaylistLoader( playlist );
            if (this.loader == null) {
                return;
            }

            try {
                this.loader.save( this, filename );
                success = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        if (success) {
            setStatus( PlaylistStatus.SAVED );

            // Broadcast status
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( ACTION_BROADCAST_SAVED );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );

            // A SAVED broadcast carries only the filename. An error broadcast carries the status
            // and the filename, but no playlist id.
            broadcastManager.sendBroadcast( broadcastIntent );
        } else {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Setea el estado y lo guarda en las preferencias
     * @param status Estado de la playlist
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;

        SharedPreferences pref = getSharedPreferences( PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE );
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString( STATUS_KEY, status.name() );
                // commit writes synchronously, so a readStatus call made right after this returns
                // already sees the new value.
                editor.commit();
            }
        }
    } // setStatus

    /**
     * Transmite un mensaje de error por LocalBroadcast
     * @param filename Nombre del archivo
     * @param playlistId Playlist ID
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction( ACTION_BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // This reports the status that was current when the error was sent. Callers must call
        // setStatus before broadcastError, or the broadcast carries the previous state.
        broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() );

        if (filename != null) {
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        }

        if (playlistId != null) {
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        broadcastManager.sendBroadcast( broadcastIntent );
    } // broadcastError

    /**********************************************************************
     *
     * OVERRIDDEN PARENT METHODS
     *
     **********************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance( this );
    } // onCreate()

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not interrupt a
        // save in progress. A load that is started or running is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (loader.isLoading() ||
                        loader.isSaving())) {
            // Cancel the loading process.
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (this.expander != null &&
                (this.expander.isPending() ||
                        this.expander.isRunning())) {
            // Cancel expanding.
            this.expander.cancel();
        }

        super.onDestroy();
    } // onDestroy()

    /**********************************************************************
     *
     * INTENT SERVICE METHODS
     *
     **********************************************************************/

    @Override
    protected void onHandleIntent( Intent intent ) {
        String action;
        Playlist playlist;
        Resources res;

        // The system can pass a null intent, for example when the service is restarted, and there
        // is nothing to handle in that case.
        if (intent == null) {
            return;
        }

        action = intent.getAction();

        if (ACTION_LOAD.equals( action )) {
            /*
             * Cargando ahora esta en curso
             */

            this.setStatus( PlaylistStatus.LOADING );

            // Está siendo cargada..
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Por defecto, un dia
            long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
                    86400000L );

            if (filename == null || "".equals( filename )) {
                // Nombre de archivo vacio.

                this.setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );

                return;
            }

            // Cargando la lista
            playlist = this.loadPlaylist( filename, maxAgeMillisecs );
            // Any cancellation signal takes priority over the load result: the cancel flag, the
            // loader, or an expander left from an earlier request. Even a playlist that loaded
            // successfully is then dropped and reported as an error.
            if (this.cancelled ||
                    (this.loader != null && this.loader.isCancelled()) ||
                    (this.expander != null && this.expander.isCancelled())) {
                // Cancelando:
                // Configuracion de estado
                // Evita el post procesado y transmision
                this.setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );

                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Transmitiendo estado
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( ACTION_BROADCAST_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The shared playlist is set before the broadcast is sent, so receivers can
                    // read it through getCurrentPlaylist.
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,
                            playlist.id );

                    broadcastManager.sendBroadcast( broadcastIntent );
                }
            } else {
                // Error al cargar.
                // Transmitiendo... playlist no cargada.

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( ACTION_BROADCAST_NOT_LOADED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcastIntent.putExtra( EXTRA_STATUS, this.status.name() );
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                broadcastManager.sendBroadcast( broadcastIntent );
            }

            /*
             * Cargando ha terminado
             */
        } else if (ACTION_EXPAND.equals( action )) {
            /*
             *       Expansion en curso
             */

            this.setStatus( PlaylistStatus.EXPANDING );

            // Expansion works on the shared playlist, which must have been set by an earlier load
            // or by setCurrentPlaylist.
            playlist = sharedPlaylist;

            if (playlist == null) {
                // No hay lista que expandir
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, null );

                return;
            }

            Playlist sourcePlaylist = playlist;
            // The source playlist id is kept because playlist is replaced by the expansion result.
            // Error broadcasts after expanding still need to name the source.
            String titlePrefix = playlist.id;

            // Recuperar extras de  intent
            int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
            int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
            int descrResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
            int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            boolean saveAfterExpanding = false;

            // A null filename passes this check. If saving is requested, savePlaylist then rejects
            // the null name and reports ERROR_SAVING.
            if (!"".equals( filename )) {
                saveAfterExpanding = intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false );
            }

            if (this.cancelled) {
                // Rebotando fuera si cancelando
                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, playlist.id );

                playlist = null;
                return;
            } else if (playlist != null) {
                res = this.getResources();

                if (res != null) {
                    this.expander = new  Playlist.PlaylistExpander(
                            playlist.id,
                            playlist.folder );
                    if (this.expander != null) {
                        String files[] = res.getStringArray( filesResId );
                        String titles[] = res.getStringArray( titlesResId );
                        String descr[] = res.getStringArray( descrResId );
                        String trackTypes[] = res.getStringArray( trackTypesResId );

                        // The expander inherits the source playlist's metadata.
                        this.expander.author = playlist.author;
                        this.expander.description = playlist.description;
                        this.expander.category = playlist.category;
                        this.expander.version = playlist.version;

                        playlist = this.expander.expand( files, titles, descr, trackTypes ).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            } else {
                playlist = null;
            }

            // Expansion can be cancelled from onStartCommand while expand() is running. That
            // outcome is reported as CANCELLED_EXPANDING, even if a playlist was returned.
            if (this.expander != null && this.expander.isCancelled()) {
                // La expansion se ha cancelado al final.
                // Transmitir el error, rebotar fuera.

                setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                broadcastError( null, titlePrefix );

                return;
            }

            if (playlist != null) {
                // Expansion exitosa

                setStatus( PlaylistStatus.EXPANDED );
                // AudioService receives the source playlist. The expanded result only becomes the
                // shared playlist just below.
                AudioService.onPlaylistExpanded( sourcePlaylist );

                if (playlist != null) {
                    // Transmitir mensaje playlist expandida

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( ACTION_BROADCAST_EXPANDED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID,
                            playlist.id );

                    broadcastManager.sendBroadcast( broadcastIntent );
                }

                if (saveAfterExpanding) {
                    // The save runs only after the EXPANDED broadcast, so listeners see the
                    // expansion before SAVING and SAVED.
                    savePlaylist( playlist, filename );
                }
            } else  {
                setStatus( PlaylistStatus.ERROR_EXPANDING );
                broadcastError( null, titlePrefix );
            }
        } else if (ACTION_SAVE.equals( action )) {
            /*
             * Start Saving
             */

            String filename;
            playlist = sharedPlaylist;

            // SAVING is stored before any checks, so even a null playlist or filename moves
            // through SAVING to ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );

            filename = intent.getStringExtra( EXTRA_FILENAME );

            savePlaylist( playlist, filename );

            /*
             * End Saving
             */
        }
    } // onHandleIntent

    /**
     *  Atiende la cancelacion en cuanto llega, antes de encolar el intent
     * @param intent intent recibido
     * @param flags flags del comando
     * @param startId id de inicio
     * @return resultado de la clase padre
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Cancellation is handled here, on the main thread, as soon as the command arrives. If it
        // waited in the queue, it would only run after the current load or expansion had finished.
        // The flag and states set here are read by the worker thread, which is why those fields
        // are volatile.
        if (intent != null) {
            if (ACTION_CANCEL.equals( intent.getAction() )) {
                // Cancelando la carga
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                // Cancelando la expansion
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Stopping here also triggers onDestroy, which cancels any loader or expander
                // still started or running.
                stopSelf();
            }
        }

        return super.onStartCommand( intent, flags, startId );
    }
}

//Audio431519_PlaylistManager

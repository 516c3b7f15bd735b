/*
 * Welredor is the entry point of an Android SDK. It wires a graph of collaborators (database, HTTP
 * clients, config, identity, event and engine parts), each created lazily on first read.
 * Construction queues any identity given, then runs initialize on an io thread. initialize checks
 * the persisted version and starts a reactive loop keyed on the configuration's enabled flag.
 * Public calls are measured through metricTracker.trackApiCall. Work that must wait for startup
 * goes through queueFunction and is held until completeQueue runs. Segments and reactions are
 * cached both in memory and in the repository, and the listenFor methods keep both copies current.
 */
package com.welredor.android

import android.content.Context
import android.net.Uri
import androidx.room.Room
import arrow.core.Option
import com.welredor.android.common.Repository
import com.welredor.android.common.RepositoryAdapterFactory
import com.welredor.android.common.RepositoryImpl
import com.welredor.android.common.model.RequestError
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.ConfigProviderImpl
import com.welredor.android.config.api.ConfigApi
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.context.ClientContextProviderImpl
import com.welredor.android.engine.EngineStateManager
import com.welredor.android.engine.EngineTracker
import com.welredor.android.engine.ScriptProviderImpl
import com.welredor.android.engine.api.ScriptApi
import com.welredor.android.engine.model.QueryState
import com.welredor.android.errorreporting.ErrorPublisher
import com.welredor.android.errorreporting.ErrorReporter
import com.welredor.android.errorreporting.api.ErrorApi
import com.welredor.android.event.EventFetcher
import com.welredor.android.event.EventProcessor
import com.welredor.android.event.EventPublisher
import com.welredor.android.event.EventPurger
import com.welredor.android.event.GeoInformationProvider
import com.welredor.android.event.GeoInformationProviderImpl
import com.welredor.android.event.LatestEventTimeRepositoryImpl
import com.welredor.android.event.SegmentEventProcessorImpl
import com.welredor.android.event.SessionIdProviderImpl
import com.welredor.android.event.api.EventApi
import com.welredor.android.identify.AliasPropertiesPublisher
import com.welredor.android.identify.AliasProvider
import com.welredor.android.identify.AliasPublisher
import com.welredor.android.identify.AliasStorage
import com.welredor.android.identify.AliasStorageImpl
import com.welredor.android.identify.CustomAliasProvider
import com.welredor.android.identify.DefaultAliasProvider
import com.welredor.android.identify.UserIdProviderImpl
import com.welredor.android.identify.api.IdentifyApi
import com.welredor.android.lookalike.LookalikeDataProviderImpl
import com.welredor.android.lookalike.api.LookalikeDataApi
import com.welredor.android.lookalike.api.model.LookalikeData
import com.welredor.android.metrics.ApiFunction
import com.welredor.android.metrics.MetricPublisher
import com.welredor.android.metrics.MetricTrackerImpl
import com.welredor.android.metrics.MetricUpdater
import com.welredor.android.metrics.SdkMetrics
import com.welredor.android.metrics.api.MetricApi
import com.welredor.android.network.NetworkConnectivityProvider
import com.welredor.android.network.NetworkConnectivityProviderImpl
import com.welredor.android.network.NetworkErrorHandlerImpl
import com.welredor.android.thirdparty.ThirdPartyDataEventProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProcessorImpl
import com.welredor.android.thirdparty.ThirdPartyDataProviderImpl
import com.welredor.android.thirdparty.api.ThirdPartyDataApi
import com.squareup.moshi.Types
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.Closeable
import java.util.Date
import java.util.UUID
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The primary constructor is internal and takes the repository directly. Its defaults cover the
 * two base URLs, no engine tracker, and a 3000 ms retry base. The retry base goes only to
 * NetworkErrorHandlerImpl, and the tracker goes only to EngineStateManager.
 */
@Suppress("LargeClass", "TooManyFunctions")
class Welredor internal constructor(
    internal val context: Context,
    private val projectId: String,
    internal val apiKey: String,
    private val repository: Repository,
    private val aliasProviders: List<AliasProvider>,
    identity: String? = null,
    customAliases: List<Alias> = emptyList(),
    private val baseUrl: String = "https://api.sdk-host.example/v2.0/",
    private val cdnBaseUrl: String = "https://cdn.sdk-host.example/",
    private val engineTracker: EngineTracker? = null,
    private val retryBaseTimeInMs: Long = 3000L
) : Closeable {

    /**
     * Public constructor taking UUIDs. It turns both into strings and builds a RepositoryImpl
     * keyed by the project id string. Base URLs, engine tracker and retry time keep the primary
     * constructor's defaults.
     */
    constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = emptyList(),
        identity: String? = null,
        customAliases: List<Alias> = emptyList()
    ) : this(
        context,
        projectId.toString(),
        apiKey.toString(),
        RepositoryImpl(projectId.toString(), context),
        aliasProviders,
        identity,
        customAliases
    )

    /**
     * This constructor sets every endpoint, the tracker and the retry base explicitly. Its
     * required parameters follow parameters with defaults, so a caller that omits a defaulted
     * argument must pass the later ones by name.
     */
    constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = emptyList(),
        identity: String? = null,
        customAliases: List<Alias> = emptyList(),
        baseUrl: String,
        cdnBaseUrl: String,
        engineTracker: EngineTracker?,
        retryBaseTimeInMs: Long
    ) : this(
        context,
        projectId.toString(),
        apiKey.toString(),
        RepositoryImpl(projectId.toString(), context),
        aliasProviders,
        identity,
        customAliases,
        baseUrl,
        cdnBaseUrl,
        engineTracker,
        retryBaseTimeInMs
    )

    /**
     * Here the engine tracker is required and the URLs are optional. The retry base is not passed
     * on, so it always falls back to the primary default of 3000 ms.
     */
    constructor(
        context: Context,
        projectId: UUID,
        apiKey: UUID,
        aliasProviders: List<AliasProvider> = emptyList(),
        identity: String? = null,
        customAliases: List<Alias> = emptyList(),
        engineTracker: EngineTracker?,
        baseUrl: String = "https://api.sdk-host.example/v2.0/",
        cdnBaseUrl: String = "https://cdn.sdk-host.example/"
    ) : this(
        context,
        projectId.toString(),
        apiKey.toString(),
        RepositoryImpl(projectId.toString(), context),
        aliasProviders,
        identity,
        customAliases,
        baseUrl,
        cdnBaseUrl,
        engineTracker
    )

    /**
     * In-memory copy of the cached reactions. Null means not yet read from the repository;
     * listenForReactionChanges overwrites it on every emission.
     */
    private var _currentReactions: Map<String, List<Int>>? = null
    /**
     * In-memory copy of the cached segments. Null means it has not been loaded yet, and
     * listenForSegmentChanges replaces it.
     */
    private var _currentSegments: List<Int>? = null
    /**
     * Read and written only while holding the queuedUpFunctions lock. It stays false until
     * completeQueue has drained the queue.
     */
    private var isInitialised: Boolean = false

    /**
     * Unlike the user-supplied providers, this one is always registered and unregistered in
     * registerAliasProviders. EngineStateManager also receives it.
     */
    internal val defaultAliasProvider = DefaultAliasProvider()

    /**
     * Reading this forces aliasStorage, which in turn opens the database.
     */
    internal val customAliasesProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        CustomAliasProvider(aliasStorage)
    }

    /**
     * A BehaviorSubject replays its latest pair to each new subscriber. It is handed to
     * EngineStateManager as a constructor argument.
     */
    internal val queryStatesSubject = BehaviorSubject.create<Pair<String, Map<String, QueryState>>>()
    /**
     * Holds calls made before initialization. completeQueue runs them in insertion order.
     */
    private val queuedUpFunctions = mutableListOf<(() -> Unit)>()
    /**
     * Holds the init subscription and the main reactive loop. initialize refuses to run once this
     * composite is disposed.
     */
    internal val disposables = CompositeDisposable()

    /**
     * The first read loads the list from the repository. If nothing is stored, it falls back to an
     * empty list, so callers never see null.
     */
    val currentSegments: List<Int>
        get() {
            if (_currentSegments == null) {
                _currentSegments = currentSegmentsRepositoryAdapter.get(KEY_CACHED_SEGMENTS) ?: listOf()
            }

            // The var property can't be smart-cast, so the elvis converts the field to a non-null
            // result. It throws only if the field reads null here.
            return _currentSegments ?: error("Current segments is null")
        }

    /**
     * Loaded lazily in the same way as currentSegments. An absent stored value becomes an empty
     * map.
     */
    val currentReactions: Map<String, List<Int>>
        get() {
            if (_currentReactions == null) {
                _currentReactions = currentReactionsRepositoryAdapter.get(KEY_CACHED_REACTIONS) ?: mapOf()
            }

            return _currentReactions ?: error("Current reactions is null")
        }

    /**
     * Replaced only through metricUpdater, because the setter is private.
     */
    var currentMetrics: SdkMetrics = SdkMetrics.initial()
        private set

    internal val metricUpdater = object : MetricUpdater {
        // Synchronized on the anonymous updater object, so concurrent updates run one at a time
        // and each func sees the previous result. For example, two simultaneous increments from 0
        // end at 2, not 1.
        @Synchronized override fun updateMetrics(func: (SdkMetrics) -> SdkMetrics) {
            currentMetrics = func(currentMetrics)
        }
    }

    /**
     * Both this method and completeQueue lock the Welredor instance, and the inner lock guards the
     * list and the flag. Before initialization, func is appended and not run. After
     * initialization, func runs at once on the caller's thread. It still holds the instance
     * monitor but not the list lock.
     */
    @Synchronized
    internal fun queueFunction(func: () -> Unit) {
        val runNow = synchronized(queuedUpFunctions) {
            if (isInitialised) {
                true
            } else {
                queuedUpFunctions.add(func)
                false
            }
        }

        if (runNow) func()
    }

    /**
     * Because this method holds the same instance monitor as queueFunction, another thread calling
     * queueFunction waits until draining ends. So nothing is added between the drain and setting
     * the flag, and later calls cannot run ahead of queued ones.
     */
    @Synchronized
    internal fun completeQueue() {
        synchronized(queuedUpFunctions) {
            queuedUpFunctions.forEach {
                it.invoke()
            }
            queuedUpFunctions.clear()

            isInitialised = true
        }
    }

    /**
     * The actual work is in SetIdentityLambda, and it is measured as SET_IDENTITY.
     */
    fun setIdentity(identity: String) {
        metricTracker.trackApiCall(ApiFunction.SET_IDENTITY, SetIdentityLambda(this, identity))
    }

    /**
     * Same pattern as the string overload, but it takes a list of aliases and records under
     * SET_IDENTITIES.
     */
    fun setIdentity(aliases: List<Alias>) {
        metricTracker.trackApiCall(ApiFunction.SET_IDENTITIES, SetAliasesLambda(this, aliases))
    }

    /**
     * Wrap a series of calls in one metric measurement.
     */
    fun <T> trackApiCall(name: ApiFunction, func: () -> T): T =
        metricTracker.trackApiCall(name, func)

    /**
     * Each call returns a new wrapper bound to this instance; no tracker is cached here.
     */
    fun eventTracker(): EventTracker = WelredorEventTracker(this)

    /**
     * Like eventTracker, this creates a fresh wrapper on every call.
     */
    fun triggersProvider(): TriggersProvider = WelredorTriggersProvider(this)

    /**
     * Null is allowed and is passed unchanged into SetTitleLambda.
     */
    fun setTitle(title: String?) {
        metricTracker.trackApiCall(ApiFunction.SET_TITLE, SetTitleLambda(this, title))
    }

    /**
     * Nullable, like setTitle; the call is recorded under SET_URL.
     */
    fun setUrl(url: Uri?) {
        metricTracker.trackApiCall(ApiFunction.SET_URL, SetUrlLambda(this, url))
    }

    /**
     * The nullable referrer is handed to SetReferrerLambda and measured as SET_REFERRER.
     */
    fun setReferrer(referrer: Uri?) {
        metricTracker.trackApiCall(ApiFunction.SET_REFERRER, SetReferrerLambda(this, referrer))
    }

    /**
     * Closing is itself a measured API call. The work is delegated to WelredorCloseTask.
     */
    override fun close() {
        metricTracker.trackApiCall(ApiFunction.CLOSE, WelredorCloseTask(this))
    }

    /**
     * Runs once, on an io thread, from the init block. It builds the publishers needed by the main
     * loop and subscribes that loop. Any exception thrown here reaches stopWithError through the
     * init subscription's onError.
     */
    private fun initialize() {
        // Fails fast if the composite was disposed before this background step got to run.
        check(!disposables.isDisposed) { "Welredor has already been initialized" }

        // Rejects persisted data newer than schema version 15. For example, a stored version of 16
        // throws IllegalStateException, which ends initialization through stopWithError.
        check(repository.version() <= 15) {
            "Persisted data is a later version to the current SDK (persisted: ${repository.version()}, SDK version: 15)"
        }

        // A single RequestError adapter is shared by both alias publishers.
        val errorAdapter = moshi.adapter(RequestError::class.java)
        val eventApi = retrofit.create(EventApi::class.java)

        // Unlike most collaborators, the publishers are plain locals. They live only inside the
        // step passed to switchMapCompletable.
        val eventPublisher = EventPublisher(
            eventApi = eventApi,
            eventDao = database.eventDao(),
            networkErrorHandler = networkErrorHandler,
            metricTracker = metricTracker,
            logger = logger,
            configProvider = configProvider
        )

        val eventPurger = EventPurger(
            userIdProvider = userIdStorage,
            eventDao = database.eventDao()
        )

        val identifyApi = retrofit.create(IdentifyApi::class.java)

        val aliasPublisher = AliasPublisher(
            identifyApi = identifyApi,
            aliasProviders = aliasProviders,
            userIdProvider = userIdStorage,
            errorAdapter = errorAdapter,
            aliasDao = database.aliasDao(),
            networkErrorHandler = networkErrorHandler,
            logger = logger
        )

        val aliasPropertiesPublisher = AliasPropertiesPublisher(
            api = identifyApi,
            errorAdapter = errorAdapter,
            dao = database.aliasDao(),
            errorReporter = errorReporter,
            logger = logger
        )

        val errorApi = retrofit.create(ErrorApi::class.java)

        val errorPublisher = ErrorPublisher(
            api = errorApi,
            dao = errorDao,
            networkConnectivityProvider = networkConnectivityProvider,
            networkErrorHandler = networkErrorHandler,
            logger = logger
        )

        // Reading engine here builds its whole lazy graph on this io thread, before the loop
        // subscribes.
        val syncEngine = engine

        // Building and subscribing the chain can throw synchronously, so the try catches that path
        // separately from stream errors.
        try {
            // The stream reduces each configuration to its enabled flag, and distinctUntilChanged
            // drops repeats. switchMapCompletable then disposes the running step whenever the flag
            // flips. For example, the sequence true, true, false starts one step for true, then
            // disposes it and starts one for false.
            configProvider.configuration
                .map { it.enabled }
                .distinctUntilChanged()
                // InitializeStep registers the alias providers before the workers start, so
                // aliases gathered during this pipeline have storage to write into.
                .switchMapCompletable(
                    InitializeStep(this, syncEngine, eventPublisher, eventPurger, aliasPublisher,
                        aliasPropertiesPublisher, errorPublisher)
                )
                .doOnDispose {
                    // Once the loop is disposed, metrics are marked stopped and every provider is
                    // unregistered by passing null storage.
                    metricUpdater.updateMetrics(StopSdkMetrics)
                    registerAliasProviders(null)
                }
                .subscribeBy(onError = { throwable ->
                    stopWithError("Unhandled error in main reactive loop", throwable)
                })
                .let { disposables.add(it) }
        } catch (t: Throwable) {
            // Covers synchronous failures only; stream errors are handled by the onError above.
            stopWithError("Unhandled error starting main reactive loop", t)
        }
    }

    /**
     * Unregistering with null also removes the error reporter from every provider. The failure is
     * then reported and recorded in metrics.
     */
    private fun stopWithError(errorMessage: String, throwable: Throwable) {
        registerAliasProviders(null)
        errorReporter.report(errorMessage, throwable)
        metricUpdater.updateMetrics(StopWithErrorLambda(throwable))
    }

    /**
     * Reports the error and then turns it into normal completion, so whoever subscribes sees
     * completion rather than an error.
     */
    internal fun reportAndCompleteIfError(completable: Completable, errorMessage: String): Completable =
        completable.doOnError {
            errorReporter.report(errorMessage, it)
        }
            .onErrorComplete()

    /**
     * One path serves both registration and teardown. A non-null storage pairs with the real error
     * reporter, and null storage pairs with a null reporter.
     */
    internal fun registerAliasProviders(storage: AliasStorage?) {
        val errorReporter = if (storage != null) this.errorReporter else null
        defaultAliasProvider.register(aliasStorage = storage, errorReporter = errorReporter)
        aliasProviders.forEach { it.register(aliasStorage = storage, errorReporter = errorReporter) }
    }

    /**
     * Gives the caller a TriggerAction immediately, while the real work is deferred through
     * queueFunction until initialization. isClosed and triggerAction are internal so the queued
     * helper objects can reach them.
     */
    internal inner class WrappedTriggerAction(func: () -> TriggerAction?) : TriggerAction {
        internal var isClosed = false
        internal var triggerAction: TriggerAction? = null

        init {
            // If the SDK is already initialised, this runs at once on the constructing thread;
            // otherwise it waits in the queue.
            queueFunction(WrappedTriggerActionInvoke(this, func))
        }

        override fun close() {
            // The close is measured as CLOSE_TRIGGER. The teardown itself goes through the queue,
            // so it keeps its order after the queued creation.
            metricTracker.trackApiCall(ApiFunction.CLOSE_TRIGGER) {
                // isClosed makes repeat close calls no-ops. If close runs before the queued
                // creation, the creation sees isClosed and creates nothing.
                if (!isClosed) {
                    isClosed = true
                    queueFunction(WrappedTriggerActionClose(this))
                }
            }
        }
    }

    /**
     * Every Retrofit here shares okHttpClient and the RxJava2 call adapter. Each caller adds its
     * own converter factory before calling build.
     */
    private fun createRetrofitBuilder(baseUrl: String): Retrofit.Builder =
        Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(baseUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    /**
     * Each emission updates the in-memory field first and then the repository, so the getter sees
     * the new value even before it is stored. An error is reported and turned into completion,
     * which ends listening.
     */
    internal fun listenForReactionChanges(): Completable =
        triggersProviderImpl.queryReactionsObservable(Option.empty())
            .doOnNext { _currentReactions = it }
            .doOnNext { currentReactionsRepositoryAdapter.store(KEY_CACHED_REACTIONS, it) }
            .doOnError { errorReporter.report("Error listening for reaction changes", it) }
            .ignoreElements()
            .onErrorComplete()

    /**
     * Same shape as listenForReactionChanges, applied to segments and their cache key.
     */
    internal fun listenForSegmentChanges(): Completable =
        triggersProviderImpl.querySegmentsObservable()
            .doOnNext { _currentSegments = it }
            .doOnNext { currentSegmentsRepositoryAdapter.store(KEY_CACHED_SEGMENTS, it) }
            .doOnError { errorReporter.report("Error listening for segment changes", it) }
            .ignoreElements()
            .onErrorComplete()

    // region Construction

    internal val clientContextProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // This and the properties below use SYNCHRONIZED lazies, so the io init thread and caller
        // threads share a single instance of each.
        ClientContextProviderImpl(repository, userAgentProvider, ClientContextUriParser)
    }

    internal val userAgentProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        UserAgentProviderFactory()
    }

    /**
     * Built from the shared database, so reading it opens the database if it is not already open.
     */
    internal val errorDao by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { database.errorDao() }

    internal val errorReporter: ErrorReporter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The factory receives this instance and is then invoked to produce the reporter.
        ErrorReporterFactory(this)()
    }

    private val networkConnectivityProvider: NetworkConnectivityProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Depends on errorReporter, so reading this property first creates the reporter.
        NetworkConnectivityProviderImpl(context, errorReporter)
    }

    internal val logger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        WelredorLogger()
    }

    internal val userIdStorage by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Built from the repository, the logger and UserIdGenerator.
        UserIdProviderImpl(repository, logger, UserIdGenerator)
    }

    private val sessionIdProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Takes System::currentTimeMillis as its clock, and it depends on config and user id.
        SessionIdProviderImpl(
            repository,
            userIdStorage,
            configProvider,
            logger,
            SessionIdGenerator,
            System::currentTimeMillis
        )
    }

    private val visitIdProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        VisitIdProviderFactory()
    }

    private val geoInformationProvider: GeoInformationProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Creates its own EventApi from the shared retrofit instead of reusing initialize's local
        // one.
        val eventApi = retrofit.create(EventApi::class.java)
        GeoInformationProviderImpl(
            eventApi = eventApi
        )
    }

    internal val aliasStorage by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Alias storage writes through the database's alias DAO.
        AliasStorageImpl(
            aliasDao = database.aliasDao(),
            errorReporter = errorReporter,
            logger = logger
        )
    }

    private val moshi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        MoshiProvider()
    }

    private val okHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The factory is given this instance and invoked once.
        OkHttpClientFactory(this)()
    }

    /**
     * Int::class.javaObjectType gives the boxed Integer, because a primitive int cannot
     * parameterise List.
     */
    private val currentSegmentsRepositoryAdapter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val listIntType = Types.newParameterizedType(
            List::class.java,
            Int::class.javaObjectType
        )
        repositoryAdapterFactory.adapter<List<Int>>(listIntType)
    }

    /**
     * Serialises Map<String, List<Integer>> using the same boxed element type as the segments
     * adapter.
     */
    private val currentReactionsRepositoryAdapter by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val listType = Types.newParameterizedType(
            List::class.java,
            Int::class.javaObjectType
        )

        val mapStringToListIntType = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            listType
        )
        repositoryAdapterFactory.adapter<Map<String, List<Int>>>(mapStringToListIntType)
    }

    /**
     * API client using Moshi JSON. It serves the event, identify, error, metric and third-party
     * interfaces.
     */
    private val retrofit: Retrofit by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createRetrofitBuilder(
            baseUrl
        ).addConverterFactory(
            MoshiConverterFactory.create(moshi)
        )
            .build()
    }

    /**
     * Same setup as retrofit but on cdnBaseUrl. It is used for configuration and lookalike data.
     */
    private val cdnRetrofit: Retrofit by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createRetrofitBuilder(
            cdnBaseUrl
        ).addConverterFactory(
            MoshiConverterFactory.create(moshi)
        )
            .build()
    }

    internal val database: WelredorDb by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // The file name is the project id plus ".db"; for example, project id abc gives abc.db.
        createDatabase(context, projectId)
    }

    internal val repositoryAdapterFactory: RepositoryAdapterFactory by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        RepositoryAdapterFactory(repository, moshi, errorReporter)
    }

    private val networkErrorHandler: NetworkErrorHandlerImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Decodes RequestError bodies and retries from the constructor's base delay.
        val errorAdapter = moshi.adapter(RequestError::class.java)
        NetworkErrorHandlerImpl(
            networkConnectivityProvider = networkConnectivityProvider,
            errorAdapter = errorAdapter,
            logger = logger,
            errorReporter = errorReporter,
            retryBaseTimeInMS = retryBaseTimeInMs
        )
    }

    /**
     * Configuration comes from the CDN client and is persisted through a repository adapter for
     * SdkConfiguration.
     */
    internal val configProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        ConfigProviderImpl(
            projectId = projectId,
            configApi = cdnRetrofit.create(ConfigApi::class.java),
            configAdapter = repositoryAdapterFactory.adapter(SdkConfiguration::class.java),
            networkErrorHandler = networkErrorHandler
        )
    }

    private val scriptProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // A separate client whose ScalarsConverterFactory lets responses be read as plain strings
        // rather than JSON.
        val scriptRetrofit = createRetrofitBuilder(cdnBaseUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .build()
        ScriptProviderImpl(
            projectId = projectId,
            scriptApi = scriptRetrofit.create(ScriptApi::class.java),
            scriptRepositoryAdapter = repository,
            configProvider = configProvider,
            networkErrorHandler = networkErrorHandler
        )
    }

    private val thirdPartyProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Describes Pair<Map<String, String>, Map<String, List<String>>> for the cached
        // third-party data.
        val thirdPartyDataType = Types.newParameterizedType(
            Pair::class.java,
            Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
            Types.newParameterizedType(
                Map::class.java, String::class.java,
                Types.newParameterizedType(List::class.java, String::class.java)
            )
        )

        ThirdPartyDataProviderImpl(
            thirdPartyDataApi = retrofit.create(ThirdPartyDataApi::class.java),
            sessionIdProvider = sessionIdProvider,
            thirdPartyDataRepositoryAdapter = repositoryAdapterFactory.adapter(thirdPartyDataType),
            networkErrorHandler = networkErrorHandler
        )
    }

    private val thirdPartyDataEventProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Writes to the event DAO, using session, client context and config.
        ThirdPartyDataEventProcessorImpl(
            eventDao = database.eventDao(),
            sessionIdProvider = sessionIdProvider,
            clientContextProvider = clientContextProvider,
            configProvider = configProvider,
            errorReporter = errorReporter
        )
    }

    private val thirdPartyDataProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Combines the third-party provider and event processor with the alias DAO.
        ThirdPartyDataProcessorImpl(
            configProvider = configProvider,
            thirdPartyDataProvider = thirdPartyProvider,
            thirdPartyDataEventProcessor = thirdPartyDataEventProcessor,
            aliasDao = database.aliasDao(),
            logger = logger
        )
    }

    private val lookalikeProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Fetches lookalike data from the CDN and caches it through a repository adapter.
        LookalikeDataProviderImpl(
            projectId = projectId,
            api = cdnRetrofit.create(LookalikeDataApi::class.java),
            sessionIdProvider = sessionIdProvider,
            lookalikeDataRepositoryAdapter = repositoryAdapterFactory.adapter(LookalikeData::class.java),
            networkErrorHandler = networkErrorHandler
        )
    }

    /**
     * Builds the engine along with its processors. The same eventDao, segmentEventProcessor and
     * latestEventTimeRepository are shared between the fetcher and the engine.
     */
    private val engine: EngineStateManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val mapStringToQueryStateType = Types.newParameterizedType(
            Map::class.java,
            String::class.java,
            QueryState::class.java
        )
        val pairStringToQueryStatesMapType = Types.newParameterizedType(
            Pair::class.java,
            String::class.java,
            mapStringToQueryStateType
        )
        val eventDao = database.eventDao()
        val segmentEventProcessor = SegmentEventProcessorImpl(
            eventDao,
            sessionIdProvider,
            clientContextProvider,
            configProvider,
            logger
        )
        // Long::class.javaObjectType boxes the Long so it can be used as a Pair type argument.
        val pairStringToLongType = Types.newParameterizedType(
            Pair::class.java,
            String::class.java,
            Long::class.javaObjectType
        )
        val pairStringToDateType = Types.newParameterizedType(
            Pair::class.java,
            String::class.java,
            Date::class.java
        )
        val latestEventTimeRepository = LatestEventTimeRepositoryImpl(
            repositoryAdapterFactory.adapter(pairStringToDateType)
        )
        val eventFetcher = EventFetcher(
            sessionIdProvider,
            eventDao,
            retrofit.create(EventApi::class.java),
            repositoryAdapterFactory.adapter(pairStringToLongType),
            latestEventTimeRepository,
            configProvider,
            lookalikeProvider,
            thirdPartyDataProcessor,
            segmentEventProcessor,
            networkConnectivityProvider,
            networkErrorHandler,
            metricTracker,
            errorReporter,
            logger,
            System::currentTimeMillis
        )
        val eventProcessor = EventProcessor(
            sessionIdProvider,
            visitIdProvider,
            metricTracker,
            eventDao,
            logger
        )
        // queryStatesSubject is passed in, so the engine's state pairs flow into the subject this
        // class created.
        EngineStateManager(
            moshi,
            queryStatesSubject,
            sessionIdProvider,
            scriptProvider,
            configProvider,
            eventFetcher,
            eventProcessor,
            segmentEventProcessor,
            lookalikeProvider,
            thirdPartyDataProcessor,
            thirdPartyDataEventProcessor,
            eventDao,
            database.aliasDao(),
            aliasProviders,
            defaultAliasProvider,
            repositoryAdapterFactory.adapter(pairStringToQueryStatesMapType),
            latestEventTimeRepository,
            networkConnectivityProvider,
            metricTracker,
            errorReporter,
            logger,
            engineTracker
        )
    }

    internal val metricTracker: MetricTrackerImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Every public call goes through this tracker, so the first API call builds it.
        MetricTrackerFactory(this)()
    }

    internal val metricPublisher by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Metric time info is switched by a BuildConfig flag.
        MetricPublisher(
            metricApi = retrofit.create(MetricApi::class.java),
            metricDao = database.metricDao(),
            networkErrorHandler = networkErrorHandler,
            logger = logger,
            configProvider = configProvider,
            enableMetricTimeInfo = BuildConfig.ENABLE_METRIC_DATETIME
        )
    }

    internal val eventTrackerImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        EventTrackerImpl(
            sessionIdProvider = sessionIdProvider,
            visitIdProvider = visitIdProvider,
            geoInformationProvider = geoInformationProvider,
            eventDao = database.eventDao(),
            configProvider = configProvider,
            clientContextProvider = clientContextProvider,
            errorReporter = errorReporter,
            logger = logger
        )
    }

    internal val triggersProviderImpl: TriggersProviderImpl by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Keeps only the map half of each engine pair and discards the String.
        TriggersProviderImpl(
            engine.queryStatesObservable.map { it.second },
            configProvider,
            errorReporter,
            logger
        )
    }

    // Runs after every property above has been set up
    init {
        // The identity is queued before initialization starts, and set once storage is
        // registered.
        if (identity != null) {
            // Runs before initialize is scheduled, so the identity call precedes it.
            setIdentity(identity)
        }

        // An empty list is skipped; otherwise the aliases are set after the identity string.
        if (customAliases.isNotEmpty()) {
            setIdentity(customAliases)
        }

        // Initialization moves off the constructing thread. The subscription goes into
        // disposables, and its errors, such as the version check, go to stopWithError.
        Completable.fromCallable { initialize() }
            .subscribeOn(Schedulers.io())
            .subscribeBy(onError = { stopWithError("Error initialising welredor", it) })
            .let { disposables.add(it) }
    }

    // endregion

    class Builder {

        /**
         * Each required field stays null until set. build throws IllegalStateException for any
         * that is missing.
         */
        private var context: Context? = null
        private var projectId: UUID? = null
        private var apiKey: UUID? = null
        private var identity: String? = null

        /**
         * Repeated calls append, so duplicates are kept.
         */
        private val customAliases = mutableListOf<Alias>()

        /**
         * Providers accumulate in call order, and duplicates are allowed.
         */
        private val aliasProviders = mutableListOf<AliasProvider>()

        fun context(context: Context) = apply { this.context = context }

        fun projectId(projectId: UUID) = apply { this.projectId = projectId }

        fun apiKey(apiKey: UUID) = apply { this.apiKey = apiKey }

        fun identity(identity: String) = apply { this.identity = identity }

        fun aliasProvider(aliasProvider: AliasProvider) = apply {
            aliasProviders.add(aliasProvider)
        }

        fun customAlias(alias: Alias) = apply {
            customAliases.add(alias)
        }

        /**
         * Resolves to the UUID constructor without URLs or a tracker, so every endpoint, the
         * tracker and the retry time use the defaults.
         */
        fun build() =
            Welredor(
                context = context ?: error("Context must be set"),
                projectId = projectId ?: error("ProjectId must be set"),
                apiKey = apiKey ?: error("ApiKey must be set"),
                aliasProviders = aliasProviders,
                identity = identity,
                customAliases = customAliases
            )
    }

    companion object {
        /**
         * Repository key under which the segment list is stored.
         */
        private const val KEY_CACHED_SEGMENTS = "cachedSegments"
        /**
         * Repository key for the stored reactions map.
         */
        private const val KEY_CACHED_REACTIONS = "cachedReactions"
        /**
         * 1024 × 1024 = 1,048,576 bytes, which is 1 MiB.
         */
        internal const val CACHE_SIZE_IN_BYTES = 1024L * 1024L

        /**
         * fallbackToDestructiveMigration makes Room drop and recreate the tables when no migration
         * path exists, which loses stored rows.
         */
        private fun createDatabase(context: Context, projectId: String): WelredorDb {
            return Room.databaseBuilder(context, WelredorDb::class.java, "$projectId.db")
                .fallbackToDestructiveMigration()
                .build()
        }

        /**
         * Opens the same per-project database file, clears it, and closes it in finally even if
         * clearing throws. In that case the exception propagates and the repository is not
         * cleared.
         */
        fun clearPersistentData(context: Context, projectId: UUID) {
            val db = createDatabase(context, projectId.toString())
            try {
                db.clearAllTables()
            } finally {
                db.close()
            }

            RepositoryImpl(projectId.toString(), context).clear()
        }
    }
}

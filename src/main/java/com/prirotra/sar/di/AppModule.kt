package com.prirotra.sar.di

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.prirotra.sar.data.local.UserPreferencesDataStore
import com.prirotra.sar.data.remote.PrirotraClient
import com.prirotra.sar.data.repository.AuthRepository
import com.prirotra.sar.data.repository.ProfilePhotoRepository
import com.prirotra.sar.data.repository.SOSRepository
import com.prirotra.sar.data.repository.UserProfileRepository
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Hilt module providing application-scoped dependencies.
 *
 * All repositories and shared resources are registered here as @Singleton,
 * ensuring a single instance across the app's lifetime.
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    @Provides
    @Singleton
    fun provideUserPreferencesDataStore(
        @ApplicationContext context: Context
    ): UserPreferencesDataStore = UserPreferencesDataStore(context)

    @Provides
    @Singleton
    fun provideUserProfileRepository(
        dataStore: UserPreferencesDataStore
    ): UserProfileRepository = UserProfileRepository(dataStore)

    @Provides
    @Singleton
    fun provideProfilePhotoRepository(
        @ApplicationContext context: Context,
        dataStore: UserPreferencesDataStore
    ): ProfilePhotoRepository = ProfilePhotoRepository(context, dataStore)

    @Provides
    @Singleton
    fun provideFusedLocationClient(
        @ApplicationContext context: Context
    ): FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    @Provides
    @Singleton
    fun providePrirotraClient(): PrirotraClient = PrirotraClient()

    @Provides
    @Singleton
    fun provideAuthRepository(
        dataStore: UserPreferencesDataStore
    ): AuthRepository = AuthRepository(dataStore)

    @Provides
    @Singleton
    fun provideSOSRepository(
        locationClient: FusedLocationProviderClient,
        prirotraClient: PrirotraClient,
        dataStore: UserPreferencesDataStore
    ): SOSRepository = SOSRepository(locationClient, prirotraClient, dataStore)
}

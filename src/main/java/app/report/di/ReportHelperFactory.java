/*
 * Provider that returns ReportModule.provideReportHelper on each get(); since that module hands
 * back one object created in its constructor, every get() on the same module yields the same
 * ReportConfig, and a null throws NullPointerException.
 */
package app.report.di;

import com.weldezo.flow.report.config.ReportConfig;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ReportHelperFactory implements Factory<ReportConfig> {

    private final ReportModule module;

    public ReportHelperFactory(ReportModule module) {
        this.module = module;
    }

    public static ReportHelperFactory create(ReportModule module) {
        return new ReportHelperFactory(module);
    }

    @Override
    public ReportConfig get() {
        ReportConfig helper = module.provideReportHelper();
        Preconditions.checkNotNull(helper, "Cannot return null from a non-@Nullable @Provides method");
        return helper;
    }
}

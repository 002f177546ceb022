/*
 * Builds the Hibernate SessionFactory lazily and only once, under the class lock. Concurrent first
 * callers therefore share one factory, and every later call returns that same factory.
 */
package com.syrera.applications.data;

import com.syrera.util.Config;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The one Hibernate SessionFactory, built on first use from hibernate.cfg.xml; Config's hibernate.* settings override the file.
 */
public class DatabaseUtil {
    private static SessionFactory sessionFactory;

    public static synchronized SessionFactory getSessionFactory() {
        if (sessionFactory == null) {
            Configuration configuration = new Configuration().configure();
            for (String name : Config.getParameterNames()) {
                if (name.startsWith("hibernate.")) {
                    // A system property such as hibernate.connection.url replaces the value from
                    // hibernate.cfg.xml. Properties without the hibernate. prefix are ignored.
                    configuration.setProperty(name, Config.getString(name, null));
                }
            }
            sessionFactory = configuration.buildSessionFactory();
        }
        return sessionFactory;
    }
}

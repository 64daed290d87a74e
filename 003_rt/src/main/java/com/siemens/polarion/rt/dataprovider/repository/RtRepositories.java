/*
 * Builds Spring Data JPA repository proxies on demand from the injected persistence context. init
 * runs through @PostConstruct and must come before getRepository, because factory stays null until
 * then.
 */
package com.siemens.polarion.rt.dataprovider.repository;

import javax.annotation.PostConstruct;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

public class RtRepositories {

	@PersistenceContext
	private EntityManager entityManager;
	private RepositoryFactorySupport factory;

	@PostConstruct
	public void init() {
		factory = new JpaRepositoryFactory(entityManager);
	}

	public <T> T getRepository(Class<T> repositoryClass) {
		return factory.getRepository(repositoryClass);
	}
}
